/*
 * Models one chat message (status, text or file attachment) inside a Conversation and drives its
 * whole lifecycle: creating outgoing messages, restoring and saving through short JSON keys,
 * sending, marking read, sharing and deleting. Text is kept encrypted and only decrypted, then
 * cached, when getText is called. An outgoing file runs a chain in which getFileServerId gets a
 * server id and upload URL, encryptFile writes the encrypted copy into the cache and uploadFile
 * sends it; an incoming file is downloaded into the encrypted cache and decrypted into a
 * per-message folder. Almost every step saves the owning conversation and fires a "MessageUpdated"
 * event, and the slow steps show an ongoing system notification keyed by notificationId. Network
 * and crypto callbacks all change the same fields (state, serverId, retryCount), so each step
 * depends on the previous one having stored its result first.
 */
package com.pelvora.Chatterly.Database;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.pelvora.Chatterly.Network.NetworkRequest;
import com.pelvora.Chatterly.R;
import com.pelvora.Chatterly.Security.CryptorTask;
import com.pelvora.Chatterly.Security.Security;
import com.pelvora.Chatterly.UI.Activities.ConversationActivity;
import com.pelvora.Chatterly.UI.Activities.FilePreviewActivity;
import com.pelvora.Chatterly.Utils.ErrorUtils;
import com.pelvora.Chatterly.Utils.ImageUtils;
import com.pelvora.Chatterly.Utils.IntentUtils;
import com.pelvora.Chatterly.Utils.StringUtils;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Natural ordering is by date, so sorting a list of messages puts the oldest first.
 */
public class Message implements Comparable<Message>
{
	
	public final static int TYPE_STATUS = 0;
	public final static int TYPE_TEXT = 1;
	public final static int TYPE_FILE = 2;
	
	public final static int STATE_SENDING = 1;
	public final static int STATE_SENDFAILED = 2;
	public final static int STATE_DECRYPTING = 3;
	/**
	 * Shares the value 1 with STATE_SENDING, so getState cannot tell a download from a send, and
	 * send() returns early while a download is running.
	 */
	public final static int STATE_DOWNLOADING = STATE_SENDING;
	public final static int STATE_NONE = 0;
	
	Conversation conversation = null;// Conversation which this message is in
	String serverId = "";// Server-generated ID for this message
	String text = "";// Encrypted text of message
	String fromHash = "";// Hash of the member who sent this message
	String attachmentId = "";// Server-provided ID for the attachment
	String attachmentFilename = "";// Filename of this message's attachment
	Bitmap attachmentPreview = null;// Preview bitmap loaded for the file
	Date date = null;// Date delivered/sent
	File decryptedFile = null;// Cached decrypted file
	File encryptedFile = null;// Cached encrypted file
	String uploadUrl = "";// URL to upload file to, if sending
	boolean masked = false;// True if this message is masked
	boolean unread = false;// True if this message has not been read
	boolean fromUs = false;// True if sent from this client
	boolean anonymous = false;// True if the message sender opted to remain anonymous
	int state = STATE_NONE;// State of message
	int type = TYPE_STATUS;// Type of message
	int autodestruct = 0;// Autodestruct delay, 0 if disabled
	boolean received = false;// True if this message was received or sent
	String errorText = "";// Error message from last send operation
	int retryCount = 0;// Number of times this message has tried to retry
	boolean notificationHiddenByUser = false;// True if this message's notification has been hidden by the user
	
	Uri fileToEncrypt = null;// For attachments, this is the file URI that will be encrypted before upload
	
	/**
	 * Instance initialisers run per object, so each Message, including ones loaded from JSON,
	 * takes the next id: the first gets 2000, the next 2001, and so on. The id is both the
	 * notification id and the PendingIntent request code, so progress notifications of different
	 * messages do not replace each other.
	 */
	int notificationId = lastNotificationId++;// Notification ID
	
	Date notificationStarted = null;// Time the current notification has started showing
	
	static int lastNotificationId = 2000;// Last notification ID handed out
	
	static boolean maskSystem = true;// If true, the mask system is turned ON. Otherwise, all messages unmask

	String cachedDecrypted = null;// Decrypted text, cached after first decryption
	
	/**
	 * Non-null while a /markRead request is in flight; markRead checks it so the same message is
	 * not reported twice.
	 */
	NetworkRequest markReadRequest = null;
	
	CryptorTask encryptTask = null;// Running attachment encryption task
	long lastDecryptAttempt = 0;// Time this message was last attempted to be decrypted
	
	MessageAutodestructor autodestructor = null;// Running autodestruct task
	
	/**
	 * Parsed widget JSON, filled by getWidgetData the first time the decrypted file reads and
	 * parses successfully.
	 */
	JSONObject widgetData = null;
	
	Message() {}
	
	/**
	 * Builds an outgoing text message; the plain text is encrypted with the conversation key at
	 * once, so only the encrypted form is stored in text. Anonymous, masked and autodestruct
	 * defaults come from the user's shared preferences. The message is handed to the conversation
	 * and saved, but it is not sent until send() is called.
	 */
	public Message( Context ctx, Conversation conv, String t )
	{
		text = Security.encryptText( conv.getKey(), t );
		type = TYPE_TEXT;
		date = new Date();
		fromUs = true;
		anonymous = PreferenceManager.getDefaultSharedPreferences( ctx ).getBoolean( "ui.sendAnonymous", false );
		masked = PreferenceManager.getDefaultSharedPreferences( ctx ).getBoolean( "ui.sendMasked", false );
		autodestruct = PreferenceManager.getDefaultSharedPreferences( ctx ).getInt( "ui.sendAutodestruct", 0 );
		
		conv.addMessage( this );
		conv.save( ctx );
	}
	
	/**
	 * Builds an outgoing file message that only remembers the source URI and display name;
	 * encryption and upload happen later in the sendFile chain, which first needs a server id.
	 */
	public Message( Context ctx, Conversation conv, Uri uri, String fn )
	{
		fileToEncrypt = uri;
		attachmentFilename = fn;
		type = TYPE_FILE;
		date = new Date();
		fromUs = true;
		anonymous = PreferenceManager.getDefaultSharedPreferences( ctx ).getBoolean( "ui.sendAnonymous", false );
		masked = PreferenceManager.getDefaultSharedPreferences( ctx ).getBoolean( "ui.sendMasked", false );
		autodestruct = PreferenceManager.getDefaultSharedPreferences( ctx ).getInt( "ui.sendAutodestruct", 0 );
		
		conv.addMessage( this );
		conv.save( ctx );
	}
	
	/**
	 * Restores a message saved by toJSONObject. Most keys are read with get* and throw
	 * JSONException if absent; only "er" and "nhid" are optional with defaults.
	 */
	Message( Conversation conv, JSONObject json ) throws JSONException
	{
		conversation = conv;
		serverId = json.getString( "id" );
		text = json.getString( "t" );
		fromHash = json.getString( "f" );
		attachmentId = json.getString( "ai" );
		attachmentFilename = json.getString( "af" );
		date = new Date( json.getLong( "d" ) );
		uploadUrl = json.getString( "up" );
		masked = json.getBoolean( "m" );
		unread = json.getBoolean( "un" );
		fromUs = json.getBoolean( "fu" );
		state = json.getInt( "s" );
		type = json.getInt( "ty" );
		autodestruct = json.getInt( "ad" );
		received = json.getBoolean( "rc" );
		errorText = json.optString( "er", "" );
		notificationHiddenByUser = json.optBoolean( "nhid", false );
		
		// No request can still be running after a reload, so a message saved mid-send comes back
		// as failed; otherwise send() would see STATE_SENDING and refuse to retry it forever.
		if ( state == STATE_SENDING )
			state = STATE_SENDFAILED;
	}
	
	/**
	 * Writes the same short keys the JSON constructor reads; date must be non-null here or getTime
	 * throws. Keys added here must also be read there to survive a reload.
	 */
	public JSONObject toJSONObject() throws JSONException
	{
		JSONObject json = new JSONObject();
		json.put( "id", serverId );
		json.put( "t", text );
		json.put( "f", fromHash );
		json.put( "ai", attachmentId );
		json.put( "af", attachmentFilename );
		json.put( "d", date.getTime() );
		json.put( "up", uploadUrl );
		json.put( "m", masked );
		json.put( "un", unread );
		json.put( "fu", fromUs );
		json.put( "s", state );
		json.put( "ty", type );
		json.put( "ad", autodestruct );
		json.put( "rc", received );
		json.put( "er", errorText );
		json.put( "nhid", notificationHiddenByUser );
		return json;
	}
	
	public String getLastError()
	{
		return errorText;
	}
	
	public String getServerId()
	{
		return serverId;
	}
	
	public boolean hasServerId()
	{
		return serverId != null && !serverId.isEmpty();
	}
	
	public Conversation getConversation()
	{
		return conversation;
	}
	
	/**
	 * Resolves the text to display. A cached decryption wins; widgets and files return names
	 * without decrypting; text messages need an unlocked conversation, else null is returned and
	 * nothing is cached, so a later call after unlocking succeeds.
	 */
	public String getText()
	{
		if ( cachedDecrypted != null )
			return cachedDecrypted;
		else {
			// Drops the 16-character ".chatterlywidget" suffix, e.g. "poll.chatterlywidget"
			// becomes "poll".
			if ( isWidget() )
				return attachmentFilename.substring( 0, attachmentFilename.length() - 16 );
			else if ( type == TYPE_FILE )
				return attachmentFilename;
			else {
				if ( !conversation.isUnlocked() )
					return null;
				cachedDecrypted = Security.decryptText( conversation.getKey(), text );
				return cachedDecrypted;
			}
		}
	}
	
	public Date getDate()
	{
		return date;
	}
	
	/**
	 * Formats a date relative to now: same calendar day gives only the time, anything after
	 * midnight of the previous day gives "Yesterday, " plus time, a date from 1 January of this
	 * year on gives day and month, and older dates give month and year. The time is appended to
	 * the last two forms only when alwaysShowTime is set.
	 */
	public static String relativeDate( Context ctx, Date d, boolean alwaysShowTime )
	{
		// Get calendars to compare dates
		Calendar now = Calendar.getInstance();
		Calendar yesterday = Calendar.getInstance();
		Calendar thisYear = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		// Moves back one day and resets hour and minute (seconds are left as they are), giving
		// roughly midnight at the start of yesterday.
		yesterday.add( Calendar.DAY_OF_YEAR, -1 );
		yesterday.set( Calendar.HOUR_OF_DAY, 0 );
		yesterday.set( Calendar.MINUTE, 0 );
		// Start of the current year, used to decide between a day-month and a month-year label.
		thisYear.set( Calendar.DAY_OF_YEAR, 1 );
		thisYear.set( Calendar.HOUR_OF_DAY, 0 );
		thisYear.set( Calendar.MINUTE, 0 );
		then.setTime( d );
		
		// Format time in 24 or 12 hour form
		String sdf;
		// Follows the device's 12/24-hour setting; "kk" gives hours 1 to 24, and the 12-hour form
		// is upper-cased with an English locale so the AM/PM marker is capitals.
		if ( DateFormat.is24HourFormat( ctx ) )
			sdf = DateFormat.format( "kk:mm", d ).toString();
		else
			sdf = DateFormat.format( "h:mm a", d ).toString().toUpperCase( Locale.ENGLISH );
		
		// Check date
		if ( now.get( Calendar.DAY_OF_MONTH ) == then.get( Calendar.DAY_OF_MONTH ) && now.get( Calendar.MONTH ) == then.get( Calendar.MONTH ) && now.get( Calendar.YEAR ) == then.get( Calendar.YEAR ) )
			return sdf;
		else if ( then.after( yesterday ) )
			return "Yesterday, "+ sdf;
		else if ( then.after( thisYear ) && alwaysShowTime )
			return DateFormat.format( "dd MMMM", d ).toString() +", "+ sdf;
		else if ( alwaysShowTime )
			return DateFormat.format( "MMMM yyyy", d ).toString() +", "+ sdf;
		else if ( then.after( thisYear ) )
			return DateFormat.format( "dd MMMM", d ).toString();
		else
			return DateFormat.format( "MMMM yyyy", d ).toString();
	}
	
	public String getRelativeDate( Context ctx )
	{
		return relativeDate( ctx, date, false );
	}
	
	@Override
	public int compareTo( Message another )
	{
		return date.compareTo( another.date );
	}
	
	public boolean isFromUs()
	{
		return fromUs;
	}
	
	public String getFromHash()
	{
		return fromHash;
	}
	
	/**
	 * Finds the sender by scanning every member's address hashes for fromHash; the first match
	 * wins, and null means no hash or no matching member, which callers treat as an unknown
	 * sender.
	 */
	public Member getFrom()
	{
		if ( fromHash == null || fromHash.length() == 0 )
			return null;
		
		for ( Member m : conversation.getMembers() )
			for ( String hash : m.addressHashes )
				if ( hash.equals( fromHash ) )
					return m;
		
		return null;
	}
	
	/**
	 * Entry point for sending or resending. It does nothing while a send is running or once the
	 * server has given an id. Resetting retryCount gives each user-started send its own retry
	 * budget, and the type picks the text or file path; status messages are never sent.
	 */
	public void send( final Context ctx )
	{
		if ( state == STATE_SENDING )
			return;
		if ( serverId != null && serverId.length() > 0 )// See if already sent
			return;
		retryCount = 0;
		errorText = "";
		if ( type == TYPE_TEXT )
			sendText( ctx );
		else if ( type == TYPE_FILE )
			sendFile( ctx );
	}
	
	/**
	 * Sends the already-encrypted text to /send. On success the server id is stored, which is what
	 * later makes send() treat the message as delivered.
	 */
	void sendText( final Context ctx )
	{
		try {
			// Update state
			state = STATE_SENDING;
			conversation.save( ctx );
			NotificationCenter.trigger( "MessageUpdated", this );
			
			// Build dictionary
			JSONObject dict = new JSONObject();
			dict.put( "conversationId", conversation.serverId );
			dict.put( "text", text );
			dict.put( "type", "text" );
			dict.put( "mask", masked );
			dict.put( "anonymous", anonymous );
			dict.put( "autodestruct", autodestruct );
			
			// For conversations that are not secure, the decrypted text is also sent as pushText.
			if ( !conversation.isSecure() )
				dict.put( "pushText", getText() );
			
			NetworkRequest.send( ctx, "/send", dict, new NetworkRequest.Delegate()
			{
				@Override
				public void success( JSONObject res )
				{
					serverId = res.optString( "id" );
					state = STATE_NONE;
					conversation.save( ctx );
					Database.sharedInstance( null ).playOutgoingSound();
					NotificationCenter.trigger( "MessageUpdated", Message.this );
				}
				
				@Override
				public void failed( String error, JSONObject data )
				{
					errorText = error;
					state = STATE_SENDFAILED;
					conversation.save( ctx );
					NotificationCenter.trigger( "MessageUpdated", Message.this );
					
					// The post-increment allows five retries after the first attempt: failures
					// with retryCount 0 to 4 resend, and the sixth failure, with retryCount 5,
					// shows the error toast instead.
					if ( retryCount++ < 5 )
						sendText( ctx );
					else
						ErrorUtils.showToast( ctx, "Unable to send message", error );
				}
				
				@Override
				public void progress( int bytesSent, int bytesTotal, int bytesReceived, int bytesExpectedToReceive ) {}
			});
		} catch (Exception e) {
			// Reaches here if building the JSON or starting the request throws; the message is
			// left failed so the user can resend.
			e.printStackTrace();
			state = STATE_SENDFAILED;
			conversation.save( ctx );
		}
	}
	
	public int getState()
	{
		return state;
	}
	
	public boolean isReceived()
	{
		return received;
	}
	
	public boolean isRead()
	{
		return !unread;
	}
	
	/**
	 * Clears the unread flag locally, saves, refreshes the unread notifications and then tells the
	 * server. The local flag is not restored if the request fails; the request field only stops
	 * duplicates while one is pending.
	 */
	public void markRead( final Context ctx )
	{
		if ( unread && markReadRequest == null )
		{
			try {
				JSONObject json = new JSONObject();
				json.put( "conversationId", conversation.serverId );
				json.put( "msgId", serverId );
				unread = false;
				conversation.save( ctx );
				NotificationCenter.trigger( "MessageUpdated", this );
				Database.sharedInstance( null ).showUnreadNotifications( false );
				markReadRequest = NetworkRequest.send( ctx, "/markRead", json, new NetworkRequest.Delegate()
				{
					@Override public void success( JSONObject res ) { markReadRequest = null; }
					@Override public void failed( String error, JSONObject data ) { markReadRequest = null; }
					@Override public void progress( int bytesSent, int bytesTotal, int bytesReceived, int bytesExpectedToReceive ) {}
				});
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Builds notification text from three facts: conversation title, known sender, and whether the
	 * content may be shown. Content is shown only when the conversation is unlocked, the message
	 * is not masked and autodestruct is off; otherwise a generic "New message" line names what is
	 * known. Example: sender known, no title, masked gives "New message from " plus the display
	 * name.
	 */
	public String getNotificationText()
	{
		Member from = getFrom();
		boolean haveTitle = conversation.title != null && conversation.title.length() > 0;
		boolean haveFrom = from != null;
		boolean viewable = conversation.isUnlocked() && !masked && autodestruct <= 0;
		
		if ( haveTitle && haveFrom && viewable )
			return from.getDisplayName() +" in "+ conversation.title +": "+ getText();
		else if ( !haveTitle && haveFrom && viewable )
			return from.getDisplayName() +": "+ getText();
		else if ( haveTitle && !haveFrom && viewable )
			return conversation.title +": "+ getText();
		else if ( !haveTitle && !haveFrom && viewable )
			return getText();
		else if ( ( haveTitle && haveFrom ) && !viewable )
			return "New message from "+ from.getDisplayName() +" in "+ conversation.title;
		else if ( !haveTitle && haveFrom && !viewable )
			return "New message from "+ from.getDisplayName();
		else if ( haveTitle && !haveFrom && !viewable )
			return "New message in "+ conversation.title;
		else
			return "New message";
	}
	
	/**
	 * Same title and sender logic without the content; a message with neither falls back to
	 * "Anonymous".
	 */
	public String getNotificationCategoryText()
	{
		Member from = getFrom();
		boolean haveTitle = conversation.title != null && conversation.title.length() > 0;
		boolean haveFrom = from != null;
		
		if ( haveTitle && haveFrom )
			return from.getDisplayName() +" in "+ conversation.title;
		else if ( !haveTitle && haveFrom )
			return from.getDisplayName();
		else if ( haveTitle && !haveFrom )
			return conversation.title;
		else
			return "Anonymous";
	}
	
	/**
	 * Path of the cached encrypted attachment, cache/encrypted/<serverId>. There is no path before
	 * the server has assigned an id, so the null return means "not sent or received yet".
	 */
	public File getEncryptedFile( Context ctx )
	{
		if ( serverId == null || serverId.length() == 0 )
			return null;
		File cacheDir = ctx.getCacheDir();
		File encryptedCache = new File( cacheDir, "encrypted" );
		encryptedCache.mkdirs();
		return new File( encryptedCache, serverId );
	}
	
	/**
	 * Path of the decrypted attachment, cache/decrypted/<serverId>/<name>. Only the last part of
	 * attachmentFilename is used, so "docs/report.pdf" becomes "report.pdf" and the file stays
	 * inside the message's own folder; empty, "." and ".." names give null.
	 */
	public File getDecryptedFile( Context ctx )
	{
		if ( serverId == null || serverId.length() == 0 )
			return null;
		File cacheDir = ctx.getCacheDir();
		File decryptedCache = new File( cacheDir, "decrypted" );
		File msgCache = new File( decryptedCache, serverId );
		String name = attachmentFilename == null ? "" : new File( attachmentFilename ).getName();
		if ( name.isEmpty() || name.equals( "." ) || name.equals( ".." ) )
			return null;
		msgCache.mkdirs();
		return new File( msgCache, name );
	}
	
	/**
	 * True only for file messages whose encrypted copy is on disk. The copy is renamed into place
	 * only after encryption or download completes, so existence means it is whole.
	 */
	public boolean hasEncryptedFile( Context ctx )
	{
		if ( type != TYPE_FILE )
			return false;
		File encrypted = getEncryptedFile( ctx );
		if ( encrypted == null )
			return false;
		if ( encrypted.exists() )
			return true;
		else
			return false;
	}
	
	/**
	 * True only for file messages whose decrypted copy has been renamed into place; decryptFile,
	 * openFile, share and delete all branch on this.
	 */
	public boolean hasDecryptedFile( Context ctx )
	{
		if ( type != TYPE_FILE )
			return false;
		File decrypted = getDecryptedFile( ctx );
		if ( decrypted == null )
			return false;
		if ( decrypted.exists() )
			return true;
		else
			return false;
	}
	
	/**
	 * First stage of a file send: asks /send for a message id and an upload URL, stores both and
	 * re-enters sendFile, which then moves on to encryption. Failures retry under the same
	 * retryCount budget as the later stages.
	 */
	void getFileServerId( final Context ctx )
	{
		try {
			// Update state
			state = STATE_SENDING;
			conversation.save( ctx );
			NotificationCenter.trigger( "MessageUpdated", this );
			showNotification( ctx, "Connecting...", 0, 0 );
			
			// Build dictionary
			JSONObject dict = new JSONObject();
			dict.put( "conversationId", conversation.serverId );
			dict.put( "type", "file" );
			dict.put( "mask", masked );
			dict.put( "anonymous", anonymous );
			dict.put( "autodestruct", autodestruct );
			dict.put( "filename", attachmentFilename );
			
			NetworkRequest.send( ctx, "/send", dict, new NetworkRequest.Delegate()
			{
				@Override
				public void success( JSONObject res )
				{
					serverId = res.optString( "id" );
					uploadUrl = res.optString( "upload" );
					conversation.save( ctx );
					NotificationCenter.trigger( "MessageUpdated", Message.this );
					sendFile( ctx );
				}
				
				@Override
				public void failed( String error, JSONObject data )
				{
					errorText = error;
					state = STATE_SENDFAILED;
					conversation.save( ctx );
					NotificationCenter.trigger( "MessageUpdated", Message.this );
					
					if ( retryCount++ < 5 )
						getFileServerId( ctx );
					else
					{
						hideNotification( ctx );
						ErrorUtils.showToast( ctx,"Unable to send", error );
					}
				}
				
				@Override
				public void progress( int bytesSent, int bytesTotal, int bytesReceived, int bytesExpectedToReceive ) {}
			});
		} catch (Exception e) {
			e.printStackTrace();
			state = STATE_SENDFAILED;
			conversation.save( ctx );
		}
	}
	
	/**
	 * Dispatches to the next missing stage of a file send: no server id, then no encrypted file,
	 * then upload. Each stage's success callback calls back here, so the chain advances one stage
	 * per call and resumes where it stopped after a failure.
	 */
	void sendFile( Context ctx )
	{
		if ( serverId == null || serverId.isEmpty() )
			getFileServerId( ctx );
		else if ( !hasEncryptedFile( ctx ) )
			encryptFile( ctx );
		else
			uploadFile( ctx );
	}
	
	/**
	 * Encrypts the picked file into the cache. The encryptTask check stops a second encryption of
	 * the same message while one runs.
	 */
	void encryptFile( final Context ctx )
	{
		if ( encryptTask != null )
			return;
		// The encrypted file's path is named after serverId, so an existing copy means the id is
		// already known; the call goes through the server-id step, which leads back into sendFile.
		if ( hasEncryptedFile( ctx ) )
		{
			getFileServerId( ctx );
			return;
		}
		
		state = STATE_SENDING;
		conversation.save( ctx );
		NotificationCenter.trigger( "MessageUpdated", this );
		showNotification( ctx, "Encrypting...", 0, 0 );
		
		File cacheDir = ctx.getCacheDir();
		File decryptedCache = new File( cacheDir, "temp" );
		decryptedCache.mkdirs();
		// Encrypts into a temp file and only renames it into the encrypted cache on completion, so
		// hasEncryptedFile never sees a partial file.
		final File tempFile = new File( decryptedCache, serverId +"_e" );
		
		encryptTask = Security.encryptFile( ctx, conversation.getKey(), fileToEncrypt, tempFile, new CryptorTask.CryptorTaskDelegate()
		{
			
			@Override
			public void failed()
			{
				encryptTask = null;
				state = STATE_NONE;
				conversation.save( ctx );
				NotificationCenter.trigger( "MessageUpdated", Message.this );
				hideNotification( ctx );
				Toast.makeText( ctx, "Unable to encrypt file", Toast.LENGTH_SHORT ).show();
			}
			
			@Override
			public void complete()
			{
				encryptTask = null;
				// The rename puts the finished file where hasEncryptedFile looks, so the following
				// sendFile call moves on to upload.
				tempFile.renameTo( getEncryptedFile( ctx ) );
				sendFile( ctx );
			}

			@Override
			public void update( long bytesCompleted, long bytesTotal )
			{
				showNotification( ctx, "Encrypting...", (int)bytesCompleted, (int)bytesTotal );
			}
		});
	}
	
	/**
	 * Last stage of a file send: uploads the encrypted cache file to the server-provided
	 * uploadUrl, showing byte progress in the notification, and clears the state on success.
	 */
	void uploadFile( final Context ctx )
	{
		// Update state
		state = STATE_SENDING;
		conversation.save( ctx );
		NotificationCenter.trigger( "MessageUpdated", this );
		
		showNotification( ctx, "Connecting...", 0, 0 );
		
		NetworkRequest.send( ctx, uploadUrl, Uri.fromFile( getEncryptedFile( ctx ) ), new NetworkRequest.Delegate()
		{
			@Override
			public void success( JSONObject res )
			{
				state = STATE_NONE;
				conversation.save( ctx );
				Database.sharedInstance( null ).playOutgoingSound();
				NotificationCenter.trigger( "MessageUpdated", Message.this );
				hideNotification( ctx );
			}
			
			@Override
			public void progress( int bytesSent, int bytesTotal, int bytesReceived, int bytesExpectedToReceive )
			{
				showNotification( ctx, "Uploading...", bytesSent, bytesTotal );
			}
			
			@Override
			public void failed( String error, JSONObject data )
			{
				state = STATE_SENDFAILED;
				conversation.save( ctx );
				NotificationCenter.trigger( "MessageUpdated", Message.this );
				
				// Shares retryCount with getFileServerId, so the five retries are a budget for the
				// whole file send, not for each stage.
				if ( retryCount++ < 5 )
					uploadFile( ctx );
				else {
					hideNotification( ctx );
					ErrorUtils.showToast( ctx, "Unable to send", error );
				}
			}
		});
	}
	
	/**
	 * Downloads an incoming attachment into the encrypted cache. It starts only when no copy
	 * exists and the message is idle, so repeat calls during a download do nothing; failures
	 * return to STATE_NONE so a later call can try again.
	 */
	public void downloadFile( final Context ctx )
	{
		final File encrypted = getEncryptedFile( ctx );
		if ( encrypted == null )
			return;
		if ( !encrypted.exists() && state == STATE_NONE )
		{
			try {
				state = STATE_DOWNLOADING;
				NotificationCenter.trigger( "MessageUpdated", this );
				showNotification( ctx, "Connecting...", 0, 0 );
				
				// Attachments are fetched by conversation and message server ids, not by
				// attachmentId.
				String url = "/retrieveAttachment?c="+ conversation.serverId +"&m="+ serverId;
				
				// Get the temp file to write to
				File cacheDir = ctx.getCacheDir();
				File decryptedCache = new File( cacheDir, "temp" );
				decryptedCache.mkdirs();
				final File tempFile = new File( decryptedCache, serverId );
				
				// Download it
				NetworkRequest.send( ctx, url, tempFile, new NetworkRequest.Delegate()
				{
					@Override
					public void success( JSONObject res )
					{
						// The download goes to cache/temp/<serverId> and is moved into place only
						// on success, so a broken download never looks like a finished encrypted
						// file.
						tempFile.renameTo( encrypted );
						state = STATE_NONE;
						conversation.save( ctx );
						NotificationCenter.trigger( "MessageUpdated", Message.this );
						hideNotification( ctx );
					}
					
					@Override
					public void progress( int bytesSent, int bytesTotal, int bytesReceived, int bytesExpectedToReceive )
					{
						showNotification( ctx, "Downloading...", bytesReceived, bytesExpectedToReceive );
					}
					
					@Override
					public void failed( String error, JSONObject data )
					{
						errorText = error;
						state = STATE_NONE;
						conversation.save( ctx );
						NotificationCenter.trigger( "MessageUpdated", Message.this );
						hideNotification( ctx );
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				state = STATE_NONE;
				conversation.save( ctx );
				NotificationCenter.trigger( "MessageUpdated", this );
				hideNotification( ctx );
			}
		}
	}
	
	/**
	 * Decrypts the cached encrypted attachment, then optionally opens or shares it. If a decrypted
	 * copy already exists, only the preview is loaded. It refuses while another operation owns the
	 * state, and within one second of a failed attempt, so repeated UI calls do not loop on a file
	 * that will not decrypt.
	 */
	public void decryptFile( final Context ctx, final boolean openAfter, final boolean shareAfter )
	{
		if ( hasDecryptedFile( ctx ) )
		{
			loadPreview( ctx );
			return;
		}
		if ( state != STATE_NONE && state != STATE_SENDFAILED )
			return;
		if ( System.currentTimeMillis() - lastDecryptAttempt < 1000 )
			return;
		// A null target means the attachment name is empty or a dot name, so there is nowhere to
		// put the result.
		if ( getDecryptedFile( ctx ) == null )
			return;
		
		showNotification( ctx, "Decrypting...", 0, 0 );
		
		state = STATE_DECRYPTING;
		NotificationCenter.trigger( "MessageUpdated", this );
		
		File cacheDir = ctx.getCacheDir();
		File decryptedCache = new File( cacheDir, "temp" );
		decryptedCache.mkdirs();
		final File tempFile = new File( decryptedCache, serverId +"_d" );
		
		Security.decryptFile( ctx, conversation.getKey(), getEncryptedFile( ctx ), tempFile, new CryptorTask.CryptorTaskDelegate()
		{
			@Override
			public void update( long bytesCompleted, long bytesTotal )
			{
				showNotification( ctx, "Decrypting...", (int)bytesCompleted, (int)bytesTotal );
			}
			
			@Override
			public void failed()
			{
				tempFile.delete();
				// Recording the failure time starts the one-second throttle checked above; success
				// sets it back to 0.
				lastDecryptAttempt = System.currentTimeMillis();
				System.err.println( "Unable to decrypt file" );
				hideNotification( ctx );
				state = STATE_NONE;
				NotificationCenter.trigger( "MessageUpdated", Message.this );
			}
			
			@Override
			public void complete()
			{
				// Moved into place before the preview, open and share steps, since all of them
				// read the decrypted path.
				tempFile.renameTo( getDecryptedFile( ctx ) );
				lastDecryptAttempt = 0;
				if ( isImageAttachment() )
					loadPreview( ctx );
				hideNotification( ctx );
				state = STATE_NONE;
				NotificationCenter.trigger( "MessageUpdated", Message.this );
				if ( openAfter )
					openFile( ctx );
				if ( shareAfter )
					share( ctx );
			}
		});
	}
	
	/**
	 * Builds a small rounded thumbnail once; freeMemory clears it so a later call rebuilds it. The
	 * first decode only reads the image bounds to choose a sample size. For example, density 2.0
	 * gives a 280 px target, and a 1200 px wide image gives 1200/280 ≈ 4.29, rounded to 4, so
	 * about a 300 px wide bitmap is decoded.
	 */
	void loadPreview( Context ctx )
	{
		if ( attachmentPreview != null )
			return;
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		File img = getDecryptedFile( ctx );
		BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
		decodeOpts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile( img.getAbsolutePath(), decodeOpts );
		
		int displaySize = (int) ( 140 * metrics.density );
		
        int scale = 1;
        if ( decodeOpts.outWidth > displaySize )
			scale = Math.round( (float)decodeOpts.outWidth / (float)displaySize );
		
		decodeOpts = new BitmapFactory.Options();
		decodeOpts.inSampleSize = scale;
		attachmentPreview = BitmapFactory.decodeFile( img.getAbsolutePath(), decodeOpts );
		attachmentPreview = ImageUtils.getRoundedCornerBitmap( attachmentPreview, 10 );
		
		NotificationCenter.trigger( "MessageUpdated", this );
	}
	
	/**
	 * Posts or updates the ongoing progress notification for this message. A total of zero or less
	 * shows an indeterminate bar, and the chronometer counts from the first show until
	 * hideNotification resets it.
	 */
	void showNotification( Context ctx, String stateText, int completed, int total )
	{
		// Mark start date if not marked yet
		if ( notificationStarted == null )
			notificationStarted = new Date();
		
		// Build notification
		NotificationCompat.Builder builder = new NotificationCompat.Builder( ctx );
		builder.setOngoing( true );
		builder.setContentTitle( attachmentFilename );
		builder.setContentText( stateText );
		builder.setProgress( total, completed, total <= 0 );
		builder.setSmallIcon( R.drawable.notification_small );
		builder.setUsesChronometer( true );
		builder.setWhen( notificationStarted.getTime() );
		
		// Get content info
		int contentInfo = Math.max( completed, total );
		if ( contentInfo <= 0 )
			builder.setContentInfo( "" );
		else if ( contentInfo < 1024 )
			builder.setContentInfo( contentInfo +" B" );
		else if ( contentInfo < 1024 * 1024 )
			builder.setContentInfo( ( contentInfo / 1024 ) +" KB" );
		else
			builder.setContentInfo( ( contentInfo / 1024 / 1024 ) +" MB" );
		
		// Set the go-to-conversation intent
		Intent i = new Intent( ctx, ConversationActivity.class );
		i.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
		i.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
		i.putExtra( "localConversationId", conversation.getConvoId() );
		builder.setContentIntent( PendingIntent.getActivity( ctx, notificationId, i, 0 ) );
		
		// Send it
		NotificationManager notificationManager = (NotificationManager)ctx.getSystemService( Context.NOTIFICATION_SERVICE );
		notificationManager.notify( "MessageStatus", notificationId, builder.build() );
	}
	
	/**
	 * Cancels with the same tag and id used in showNotification and clears the start time, so the
	 * next progress notification's timer starts again from zero.
	 */
	void hideNotification( Context ctx )
	{
		NotificationManager notificationManager = (NotificationManager)ctx.getSystemService( Context.NOTIFICATION_SERVICE );
		notificationManager.cancel( "MessageStatus", notificationId );
		notificationStarted = null;
	}
	
	public int getType()
	{
		return type;
	}
	
	public String getAttachmentFilename()
	{
		return attachmentFilename;
	}
	
	/**
	 * Picks image types by a case-insensitive filename extension only; the file contents are not
	 * checked.
	 */
	public boolean isImageAttachment()
	{
		if ( attachmentFilename == null )
			return false;
		if ( attachmentFilename.toLowerCase( Locale.ENGLISH ).endsWith( ".jpg" ) )
			return true;
		if ( attachmentFilename.toLowerCase( Locale.ENGLISH ).endsWith( ".jpeg" ) )
			return true;
		if ( attachmentFilename.toLowerCase( Locale.ENGLISH ).endsWith( ".gif" ) )
			return true;
		if ( attachmentFilename.toLowerCase( Locale.ENGLISH ).endsWith( ".png" ) )
			return true;
		if ( attachmentFilename.toLowerCase( Locale.ENGLISH ).endsWith( ".bmp" ) )
			return true;
		if ( attachmentFilename.toLowerCase( Locale.ENGLISH ).endsWith( ".tif" ) )
			return true;
		if ( attachmentFilename.toLowerCase( Locale.ENGLISH ).endsWith( ".tiff" ) )
			return true;
		return false;
	}
	
	public Bitmap getAttachmentPreview()
	{
		return attachmentPreview;
	}
	
	/**
	 * Recycling releases the bitmap's pixel memory; nulling it lets loadPreview decode it again
	 * later.
	 */
	public void freeMemory()
	{
		if ( attachmentPreview != null )
		{
			attachmentPreview.recycle();
			attachmentPreview = null;
		}
	}
	
	/**
	 * Opens the decrypted file in the preview screen, or starts decryption with openAfter set so
	 * the file opens once it is ready.
	 */
	public void openFile( final Context ctx )
	{
		if ( !hasDecryptedFile( ctx ) )
			decryptFile( ctx, true, false );
		else
		{
			// Open the preview activity
			Intent i = new Intent( ctx, FilePreviewActivity.class );
			i.putExtra( "filepath", getDecryptedFile( ctx ).getAbsolutePath() );
			ctx.startActivity( i );
		}
	}
	
	/**
	 * The conversation owner may delete any message; other members may delete only their own.
	 */
	public boolean canBeDeleted()
	{
		return conversation.isOwner() || isFromUs();
	}
	
	/**
	 * Shares a file through the system chooser, decrypting it first if needed (decryptFile calls
	 * back here with shareAfter), or shares a text message's decrypted text as plain text.
	 */
	public void share( Context ctx )
	{
		if ( type == TYPE_FILE )
		{
			// If file does not exist, decrypt it first; sharing continues once decrypted
			if ( !hasDecryptedFile( ctx ) )
			{
				decryptFile( ctx, false, true );
				return;
			}
			
			// Determine MIME type
			File f = getDecryptedFile( ctx );
			String fn = f.getName().toLowerCase( Locale.ENGLISH );
			String ext = "";
			// The extension is the text after the last dot of the lower-cased name; a name without
			// a dot gives an empty extension.
			if ( fn.contains( "." ) )
				ext = fn.substring( fn.lastIndexOf( "." ) + 1 );
			MimeTypeMap map = MimeTypeMap.getSingleton();
			String mimeType = map.getMimeTypeFromExtension( ext );
			
			System.out.println( "Opening share intent for file type: "+ mimeType );
			
			// Share file
			Uri uri = FileProvider.getUriForFile( ctx, "com.pelvora.chatterly.attachments", f );
			Intent i = new Intent();
			i.setAction( Intent.ACTION_SEND );
			i.setType( mimeType );
			i.putExtra( Intent.EXTRA_STREAM, uri );
			i.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
			ctx.startActivity( Intent.createChooser( i, "Share to" ) );
		}
		else if ( type == TYPE_TEXT )
		{
			Intent i = new Intent();
			i.setAction( Intent.ACTION_SEND );
			i.setType( "text/plain" );
			i.putExtra( Intent.EXTRA_TEXT, getText() );
			ctx.startActivity( Intent.createChooser( i, "Share to" ) );
		}
	}
	
	/**
	 * Removes both cached copies first, then asks the server to delete the message. On success a
	 * full sync refreshes the conversation; the local cache deletion is not undone on failure.
	 */
	public void delete( final Context ctx )
	{
		if ( hasDecryptedFile( ctx ) )
			getDecryptedFile( ctx ).delete();
		
		if ( hasEncryptedFile( ctx ) )
			getEncryptedFile( ctx ).delete();
		
		try {
			JSONObject dict = new JSONObject();
			dict.put( "conversationId", conversation.serverId );
			dict.put( "messageId", serverId );
			
			NetworkRequest.send( ctx, "/deleteMessage", dict, new NetworkRequest.Delegate()
			{
				@Override
				public void success( JSONObject res )
				{
					Database.sharedInstance( ctx ).sync();
				}
				
				@Override
				public void progress( int bytesSent, int bytesTotal, int bytesReceived, int bytesExpectedToReceive ) { }
				
				@Override
				public void failed( String error, JSONObject data )
				{
					Toast.makeText( ctx, "Unable to delete message.", Toast.LENGTH_SHORT ).show();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Extracts links from the displayed text on each call; nothing is cached, so hasURLs and
	 * openURL each re-run the extraction.
	 */
	public List<Uri> getURLs()
	{
		return StringUtils.extractURLs( getText() );
	}
	
	public boolean hasURLs()
	{
		return getURLs().size() > 0;
	}
	
	/**
	 * Opens a single link directly; with several links a dialog lists them and the tapped index
	 * picks from the same list u, whose order matches the strings shown.
	 */
	public void openURL( final Context ctx )
	{
		final List<Uri> u = getURLs();
		if ( u.size() == 0 )
			return;
		else if ( u.size() == 1 )
		{
			Intent i = new Intent( Intent.ACTION_VIEW );
			i.setData( u.get( 0 ) );
			IntentUtils.startActivity( ctx, i, "No apps are installed that can handle this link." );
		}
		else 
		{
			ArrayList<String> strs = new ArrayList<String>();
			for ( Uri uri : u )
				strs.add( uri.toString() );
			
			AlertDialog.Builder bld = new AlertDialog.Builder( ctx );
			bld.setNeutralButton( "Cancel", null );
			bld.setTitle( "Choose URL" );
			bld.setItems( strs.toArray( new String[0] ), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( DialogInterface dialog, int which )
				{
					Uri uri = u.get( which );
					Intent i = new Intent( Intent.ACTION_VIEW );
					i.setData( uri );
					IntentUtils.startActivity( ctx, i, "No apps are installed that can handle this link." );
				}
			});
			bld.show();
		}
	}
	
	public boolean isMasked()
	{
		return masked;
	}
	
	public static boolean isMaskSystemOn()
	{
		return maskSystem;
	}
	
	/**
	 * Changes the global mask flag for all messages and fires "MaskSystemChanged" so listeners can
	 * redraw.
	 */
	public static void setMaskSystem( boolean m )
	{
		maskSystem = m;
		NotificationCenter.trigger( "MaskSystemChanged" );
	}
	
	/**
	 * Starts at most one autodestruct task per message, and only when a delay is set. It runs on
	 * the thread-pool executor, so tasks of different messages can run at the same time instead of
	 * queueing behind one another.
	 */
	public void startAutodestruct( Context ctx )
	{
		if ( autodestructor != null || autodestruct <= 0 )
			return;
		
		autodestructor = new MessageAutodestructor();
		autodestructor.ctx = ctx;
		autodestructor.msg = this;
		autodestructor.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
	}
	
	public int getAutodestruct()
	{
		return autodestruct;
	}
	
	public boolean isWidget()
	{
		// A widget is a file attachment whose name ends in ".chatterlywidget", compared
		// case-insensitively.
		return this.type == Message.TYPE_FILE && this.attachmentFilename.toLowerCase( Locale.ENGLISH ).endsWith( ".chatterlywidget" );
	}
	
	/**
	 * Returns the parsed widget JSON, reading the decrypted file in chunks of 32768 characters the
	 * first time. If the file is missing, unreadable or not valid JSON, the result is null and
	 * widgetData stays null, so the next call tries again.
	 */
	public JSONObject getWidgetData( Context ctx )
	{
		JSONObject dict = null;
		if ( this.widgetData != null )
			dict = this.widgetData;
		else if ( this.hasDecryptedFile( ctx ) )
		{
			try {
				StringBuilder builder = new StringBuilder();
				FileReader fr = new FileReader( this.getDecryptedFile( ctx ) );
				char[] buf = new char[ 32768 ];
				int amt;
				while ( ( amt = fr.read( buf ) ) > 0 )
					builder.append( buf, 0, amt );
				fr.close();
				this.widgetData = new JSONObject( builder.toString() );
				dict = this.widgetData;
			} catch ( Exception e ) { }
		}
		return dict;
	}
	
}
