/*
 * Holds one chat conversation: its members, its messages, the server ids of deleted messages, and
 * the state used to test keys. It saves itself as device-encrypted JSON under the app's
 * conversations directory, and it runs the server round trips for create, join, leave, invite and
 * message deletion through NetworkRequest, each behind a progress dialog. A key is accepted only
 * when it decrypts verify back to the text "Decrypted". A new local conversation has no server id,
 * so save and delete do nothing until create obtains an id; create then saves and calls join,
 * which fills members and messages from the server and saves again. Changes are announced as
 * NotificationCenter events, and the cached searchString is reset on each member or message
 * change.
 */
package com.pelvora.Chatterly.Database;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.android.gms.analytics.HitBuilders;
import com.pelvora.Chatterly.Network.NetworkRequest;
import com.pelvora.Chatterly.Security.Security;
import com.pelvora.Chatterly.UI.Activities.ConversationActivity;
import com.pelvora.Chatterly.Utils.EmailUtils;
import com.pelvora.Chatterly.Utils.ErrorUtils;
import com.pelvora.Chatterly.Utils.ImageUtils;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Conversation {
	
	/**
	 * Counter shared by every instance. Each new Conversation takes its current value and
	 * increments it, so local ids start at 1 and follow construction order within one process run.
	 */
	static int lastConvoId = 1;
	int localConvoId = lastConvoId ++;
	
	public int getConvoId() {
		return localConvoId;
	}
	
	/**
	 * Members, messages and deletedMessages are each written by save under "mb", "ms" and "dm",
	 * and read back by the file constructor.
	 */
	ArrayList<Member> members = new ArrayList<Member>();
	ArrayList<Message> messages = new ArrayList<Message>();
	/**
	 * Server ids of messages removed through removeMessage; messages that have no server id are
	 * not recorded here.
	 */
	ArrayList<String> deletedMessages = new ArrayList<String>();
	
	String serverId = "";
	String title = "";
	/**
	 * Ciphertext of "Decrypted" under the conversation key. An empty value makes isUnlocked return
	 * true.
	 */
	String verify = "";
	/**
	 * A password key has the form "k-" + password; otherwise this holds the default key. The key
	 * is not written by save; only verify is.
	 */
	String key = "";
	String draftMessage = "";
	boolean publicConversation = false;
	boolean needsJoining = false;
	boolean owner = false;
	boolean deleted = false;
	/**
	 * Makes getKey try the default key against verify at most once per instance.
	 */
	boolean checkedDefaultKey = false;
	boolean visible = false;
	/**
	 * Rounded avatar cache filled by getPreviewImage; it is returned while the conversation has
	 * one member with an image.
	 */
	Bitmap previewIcon = null;
	
	/**
	 * Used by createConversation. Starting with the default key and a matching verify lets an
	 * unsynced conversation count as unlocked without a password.
	 */
	Conversation() {
		
		key = Security.generateDefaultKey(); // Initial key for un-synced conversations
		verify = Security.encryptText(key, "Decrypted");
		
	}
	
	/**
	 * Reads the whole file, decrypts it with the device id, and parses the short JSON keys that
	 * save writes. Every key except "drm" is required, and a missing one throws JSONException. The
	 * key stays "" until setKey, unlock or the default-key check in getKey sets it.
	 */
	Conversation(File loadFrom) throws IOException, JSONException {
		
		StringBuilder sb = new StringBuilder();
		
		FileReader fr = new FileReader(loadFrom);
		char[] bfr = new char[1024];
		
		while (true) {
			int amt = fr.read(bfr);
			// read returns -1 at end of stream, and the <= 0 test ends the loop on that.
			if (amt <= 0) break;
			sb.append(bfr, 0, amt);
		}
		
		fr.close();
		
		// The decryption key must match the device id that save used for encryption.
		String decrypted = Security.decryptText(Database.sharedInstance(null).getDeviceId(), sb.toString());
		JSONObject json = new JSONObject(decrypted);
		
		serverId = json.getString("s");
		title = json.getString("t");
		verify = json.getString("v");
		
		publicConversation = json.getBoolean("p");
		owner = json.getBoolean("o");
		needsJoining = json.getBoolean("nj");
		
		// optString lets a file without a saved draft still load, defaulting to an empty draft.
		draftMessage = json.optString("drm", "");
		
		JSONArray arr = json.getJSONArray("dm");
		
		for (int i = 0; i < arr.length(); i ++)
			deletedMessages.add(arr.getString(i));
		
		arr = json.getJSONArray("ms");
		
		for (int i = 0; i < arr.length(); i ++)
			messages.add(new Message(this, arr.getJSONObject(i)));
		
		arr = json.getJSONArray("mb");
		
		for (int i = 0; i < arr.length(); i ++)
			members.add(new Member(this, arr.getJSONObject(i)));
		
	}
	
	/**
	 * For a conversation known only by server id. Key and verify stay empty, so isUnlocked is true
	 * until join supplies verify.
	 */
	public Conversation(String serverId, String title) {
		
		this.serverId = serverId;
		this.title = title;
		
		this.needsJoining = true;
		
	}
	
	/**
	 * A null or empty key keeps the default key from the no-arg constructor. Otherwise the key
	 * gets the same "k-" prefix that unlock adds; for example, password "abc" gives key "k-abc",
	 * and verify becomes "Decrypted" encrypted with "k-abc".
	 */
	public static Conversation createConversation(String title, String key, boolean publicConversation) {
		
		Conversation convo = new Conversation();
		convo.title = title;
		convo.publicConversation = publicConversation;
		
		if (key != null && !key.isEmpty()) {
			
			convo.key = "k-" + key;
			convo.verify = Security.encryptText(convo.key, "Decrypted");
			
		}
		
		return convo;
		
	}
	
	/**
	 * Skipped for deleted or unsynced conversations, so only conversations with a server id reach
	 * disk, in the file serverId + ".cnv". Any failure is only printed.
	 */
	public void save(Context ctx) {
		
		try {
			
			if (deleted || serverId == null || serverId.length() == 0)
				return;
			
			File convoDir = new File(ctx.getFilesDir(), "conversations");
			convoDir.mkdirs();
			
			File convoFile = new File(convoDir, serverId + ".cnv");
			
			JSONObject o = new JSONObject();
			o.put("s", serverId);
			o.put("t", title);
			o.put("v", verify);
			
			o.put("p", publicConversation);
			o.put("o", owner);
			o.put("nj", needsJoining);
			
			o.put("drm", draftMessage);
			
			JSONArray arr = new JSONArray();
			o.put("dm", arr);
			
			for (String m: deletedMessages)
				arr.put(m);
			
			arr = new JSONArray();
			o.put("ms", arr);
			
			for (Message m: messages)
				arr.put(m.toJSONObject());
			
			arr = new JSONArray();
			o.put("mb", arr);
			
			for (Member m: members)
				arr.put(m.toJSONObject());
			
			String payload = o.toString();
			
			// Encrypted with the device id, the same key the file constructor uses for decryption.
			String encrypted = Security.encryptText(Database.sharedInstance(ctx).getDeviceId(), payload);
			FileWriter fw = new FileWriter(convoFile);
			fw.write(encrypted);
			fw.close();
			
 		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Removes the saved file and every message's encrypted and decrypted attachment files. It sets
	 * deleted so that later save and delete calls return early. It does not take the conversation
	 * out of the Database list; leave does that.
	 */
	public void delete(Context ctx) {
		
		if (deleted || serverId == null || serverId.length() == 0)
			return;
		
		File convoDir = new File(ctx.getFilesDir(), "conversations");
		convoDir.mkdirs();
		
		File convoFile = new File(convoDir, serverId + ".cnv");
		convoFile.delete();
		
		deleted = true;
		
		for (Message m: messages) {
		
			if (m.hasEncryptedFile(ctx))
				m.getEncryptedFile(ctx).delete();
			
			if (m.hasDecryptedFile(ctx))
				m.getDecryptedFile(ctx).delete();
			
		}
		
	}
	
	/**
	 * Identity is the server id. Database.conversations.remove relies on this. An unsynced
	 * conversation has an empty server id and equals only itself.
	 */
	@Override
	public boolean equals(Object o) {

		if (Conversation.class.isAssignableFrom(o.getClass())) {
			
			Conversation c = (Conversation) o;
			return serverId.isEmpty() ? c == this : c.serverId.equals(serverId);
			
		}
		
		return super.equals(o);
		
	}
	
	public boolean isPublic() {
		return publicConversation;
	}
	
	public void setDraftMessage(String m) {
		draftMessage = m;
	}
	
	public String getDraftMessage() {
		return draftMessage;
	}
	
	/**
	 * Linear scan returning the first member with this server id, or null.
	 */
	public Member getMember(String serverId) {
		
		for (Member m: members)
			if (m.serverId.equals(serverId))
				return m;
		
		return null;
		
	}
	
	/**
	 * Lazily built by getSearchString and set to null whenever members or messages change, so the
	 * next call rebuilds it.
	 */
	String searchString = null;
	
	public void removeMember(Member m) {
		members.remove(m);
		searchString = null;
		NotificationCenter.trigger("MemberRemoved", m);
	}
	
	public void addMember(Member m) {
		m.conversation = this;
		members.add(m);
		searchString = null;
		NotificationCenter.trigger("MemberAdded", m);
	}
	
	public List<Member> getMembers() {
		return members;
	}
	
	public Message getMessage(String serverId) {
		
		for (Message m: messages)
			if (m.serverId.equals(serverId))
				return m;
		
		return null;
		
	}
	
	/**
	 * The server id is added to deletedMessages only when it is non-empty, so a never-synced
	 * message leaves no trace there.
	 */
	public void removeMessage(Message m) {
		messages.remove(m);
		NotificationCenter.trigger("MessageRemoved", m);
		searchString = null;
		
		if (m.getServerId() != null && !m.getServerId().isEmpty())
			deletedMessages.add(m.getServerId());
	}

	public void addMessage(Message m) {
		m.conversation = this;
		messages.add(m);
		NotificationCenter.trigger("MessageAdded", m);
		searchString = null;
	}
	
	public List<Message> getMessages() {
		return messages;
	}
	
	/**
	 * Each message from the last 7 days (604800000 ms = 7 × 24 × 3600 × 1000) adds 10 and each
	 * older one adds 1. For example, 3 recent and 5 older messages give 3×10 + 5×1 = 35.
	 */
	public int calculateFrequency() {
		
		int freq = 0;
		long weekAgo = System.currentTimeMillis() - 604800000;
		
		for (Message msg: messages) {
			
			if (msg.date.getTime() < weekAgo)
				freq += 1;
			else
				freq += 10;
			
		}
		
		return freq;
		
	}
	
	/**
	 * A non-empty title wins. Otherwise the name depends on member count; for example, 4 members
	 * whose first is "Ann" gives "Ann and 3 others".
	 */
	public String getDisplayName() {
		
		if (title != null && title.length() > 0)
			return title;
		
		if (members.size() == 0)
			return "Empty Conversation";
		else if (members.size() == 1)
			return members.get(0).getDisplayName();
		else if (members.size() == 2)
			return members.get(0).getDisplayName() + " and " + members.get(1).getDisplayName();
		else
			return members.get(0).getDisplayName() + " and " + (members.size() - 1) + " others";
		
		
	}
	
	/**
	 * Only a strictly later date replaces the current pick, so among equal dates the first in list
	 * order is kept. Returns null when there are no messages.
	 */
	public Message getLatestMessage() {
		
		Message msg = null;
		
		for (Message m: messages)
			if (msg == null || msg.date.before(m.date))
				msg = m;
		
		return msg;
		
	}
	
	/**
	 * The key is taken as given, with no "k-" prefix added. If it does not decrypt verify to
	 * "Decrypted", the old key is kept silently, and no event fires either way.
	 */
	public void setKey(String k) {

		String d = Security.decryptText(k, verify);
		
		if (d == null || !d.equals("Decrypted"))
			return;
		
		key = k;
		
	}
	
	/**
	 * A stored non-empty key is returned directly. Otherwise the default key is tried against
	 * verify once, and null means the conversation is still locked.
	 */
	public String getKey() {
		
		if (key != null && key.length() > 0)
			return key;
		
		if (!checkedDefaultKey && verify != null && verify.length() > 0) {
			
			checkedDefaultKey = true;
			
			String d = Security.decryptText(Security.generateDefaultKey(), verify);
			
			if (d != null && d.equals("Decrypted")) {
				key = Security.generateDefaultKey();
				return key;
			}
			
		}
		
		return null;
		
	}
	
	/**
	 * True when there is nothing to verify against, as before join, or when getKey finds a key.
	 */
	public boolean isUnlocked() {
		
		return verify == null || verify.isEmpty() || getKey() != null;
		
	}
	
	public String getIdentifier() {
		return serverId;
	}
	
	/**
	 * True whenever the key is not the default key, which also includes a locked conversation
	 * where getKey returns null.
	 */
	public boolean isSecure() {
		return !Security.generateDefaultKey().equals(getKey());
	}
	
	public void setVisible(boolean v) {
		visible = v;
	}
	
	public boolean isVisible() {
		return visible;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void freeMemory() {
		for (Message m: messages)
			m.freeMemory();
	}
	
	/**
	 * Adds the "k-" prefix so the caller passes only the password, matching the form used by
	 * createConversation. ConversationUpdated fires only when the password decrypts verify.
	 */
	public boolean unlock(String pwd) {
		
		String tkey = "k-" + pwd;
		String d = Security.decryptText(tkey, verify);
		
		if (d != null && d.equals("Decrypted")) {
			key = tkey;
			NotificationCenter.trigger("ConversationUpdated", this);
			return true;
		}
		
		return false;
		
	}
	
	public boolean isOwner() {
		return owner;
	}
	
	public boolean needsJoining() {
		return needsJoining;
	}
	
	public void showConversation(Context ctx) {
		
		Intent i = new Intent(ctx, ConversationActivity.class);
		// The activity receives the process-local id from getConvoId, not the server id.
		i.putExtra("localConversationId", getConvoId());
		ctx.startActivity(i);
		
	}
	
	/**
	 * Posts the server id to /join. On success it merges server members and messages whose ids are
	 * not already present, replaces title, verify, public and owner, clears needsJoining, saves,
	 * and fires ConversationUpdated. On failure it shows an alert and fires
	 * ConversationFailedToJoin once the alert is dismissed.
	 */
	public void join(final Context ctx) {
		
		try {
			
			final ProgressDialog joiningDialog = new ProgressDialog(ctx);
			joiningDialog.setMessage("Joining conversation...");
			joiningDialog.setIndeterminate(true);
			joiningDialog.show();
			
			JSONObject dict = new JSONObject();
			dict.put("conversationId", serverId);
			
			NetworkRequest.send(ctx, "/join", dict, new NetworkRequest.Delegate() {
				
				@Override
				public void progress(int sentData, int totalToSend, int receiveData, int totalToReceive) { }
				
				@Override
				public void success(JSONObject data) {
					
					joiningDialog.dismiss();
					
					JSONArray arr = data.optJSONArray("members");
					
					// Members and messages are added straight to the lists, bypassing
					// addMember/addMessage. No MemberAdded or MessageAdded events fire here.
					// ConversationUpdated below is the only notification.
					for (int i = 0; i < arr.length(); i ++) {
						
						JSONObject obj = arr.optJSONObject(i);
						Member member = getMember(obj.optString("id"));
						
						if (member == null) {
							
							member = new Member();
							member.conversation = Conversation.this;
							member.serverId = obj.optString("id");
							member.displayName = obj.optString("name", "");
							// org.json's optString yields the text "null" for a JSON null, so that
							// text is mapped to empty here and on the message and title fields
							// below.
							if (member.displayName.equals("null")) member.displayName = "";
							
							JSONArray a = obj.optJSONArray("addressHashes");
							
							for (int x = 0; x < a.length(); x ++)
								member.addHash(a.optString(x));
							
							members.add(member);
							
						}
						
					}
					
					arr = data.optJSONArray("messages");
					
					for (int i = 0; i < arr.length(); i ++) {
						
						JSONObject obj = arr.optJSONObject(i);
						Message msg = getMessage(obj.optString("id"));
						
						if (msg == null) {
							
							msg = new Message();
							msg.conversation = Conversation.this;
							msg.serverId = obj.optString("id");
							msg.text = obj.optString("text", "");
							msg.type = obj.optInt("type");
							msg.masked = obj.optBoolean("masked");
							msg.received = obj.optBoolean("received");
							msg.fromUs = obj.optBoolean("fromUs");
							msg.fromHash = obj.optString("fromHash", "");
							msg.autodestruct = obj.optInt("autodestruct", 0);
							msg.attachmentId = obj.optString("attachmentId", "");
							msg.attachmentFilename = obj.optString("attachmentFilename", "");
							// Messages received while joining are stored as already read.
							msg.unread = false; // If we're just joining now, the messages cannot be unread
							msg.date = new Date(obj.optLong("date"));
							
							if (msg.text.equals("null")) msg.text = "";
							if (msg.fromHash.equals("null")) msg.fromHash = "";
							if (msg.attachmentId.equals("null")) msg.attachmentId = "";
							if (msg.attachmentFilename.equals("null")) msg.attachmentFilename = "";
							
							messages.add(msg);
							
						}
						
					}
					
					title = data.optString("title");
					verify = data.optString("verify");
					publicConversation = data.optBoolean("public");
					owner = data.optBoolean("owner");
					needsJoining = false;
					searchString = null;
					
					if (title.equals("null")) title = "";
					
					save(ctx);
					
					NotificationCenter.trigger("ConversationUpdated", Conversation.this);
					
					ChatterlyApplication.getTracker(ctx).send(new HitBuilders.EventBuilder()
					.setCategory("usage")
					.setAction("joinConversation")
					.setLabel("Join Conversation")
					.build());
					
				}
				
				@Override
				public void failed(String error, JSONObject data) {
					
					joiningDialog.dismiss();
					
					ErrorUtils.showAlert(ctx, "Unable to join", error, new DialogInterface.OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface dialog) {
							NotificationCenter.trigger("ConversationFailedToJoin", Conversation.this);
						}
						
					});
					
				}
				
			});
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	public boolean needsCreating() {
		return serverId == null || serverId.isEmpty();
	}
	
	/**
	 * Sends title, verify, the public flag and, for each member, an array of its email hashes. On
	 * success the conversation takes the new server id and becomes owned, then saves and calls
	 * join so members and messages come from the server's view.
	 */
	public void create(final Context ctx) {
		
		try {

			final ProgressDialog dialog = new ProgressDialog(ctx);
			dialog.setMessage("Creating conversation...");
			dialog.setIndeterminate(true);
			dialog.show();
			
			JSONObject dict = new JSONObject();
			dict.put("title", title);
			dict.put("verify", verify);
			dict.put("public", publicConversation);
			
			JSONArray arr = new JSONArray();
			dict.put("members", arr);
			
			for (Member m: members) {
				
				JSONArray hs = new JSONArray();
				arr.put(hs);
				
				for (String h: m.getEmailHashes())
					hs.put(h);
				
			}
			
			NetworkRequest.send(ctx, "/createConversation", dict, new NetworkRequest.Delegate() {
				
				@Override
				public void progress(int sentData, int totalToSend, int receivedData, int totalToReceive) { }
				
				@Override
				public void success(JSONObject data) {
					
					dialog.dismiss();
					owner = true;
					serverId = data.optString("conversationId");
					// Local lists are emptied because join rebuilds them from the server reply,
					// adding only ids it does not already hold.
					members.clear();
					messages.clear();
					
					save(ctx);
					
					ChatterlyApplication.getTracker(ctx).send(new HitBuilders.EventBuilder()
					.setCategory("usage")
					.setAction("createConversation")
					.setLabel("Create Conversation")
					.build());
					
					join(ctx);
					
				}
				
				@Override
				public void failed(String error, JSONObject data) {
					
					dialog.dismiss();
					
					// For this error, members whose hashes the server reported and who have at
					// least one email address are collected once each. If any are found, an email
					// invite is offered, and after it completes the conversation is removed; the
					// return skips the generic alert. Otherwise control falls through to that
					// alert.
					if (error.equalsIgnoreCase("member_not_found")) {
						
						JSONArray failedHashes = data.optJSONArray("hashes");
						ArrayList<Member> membersToInvite = new ArrayList<Member>();
						
						for (int i = 0; i < failedHashes.length(); i ++) {
							
							String failedHash = failedHashes.optString(i, "");
							
							for (Member m: members) {
								
								if (m.hasHash(failedHash) && m.getEmailAddresses().size() > 0 && !membersToInvite.contains(m)) {
									
									membersToInvite.add(m);
									break;
									
								}
								
							}
							
						}
						
						if (membersToInvite.size() > 0) {
							
							// The wording depends on the total member count, not on how many
							// members are being invited.
							String msg = members.size() == 1 ? "This person doesn't" : "Some of the people in this conversation don't";
							msg += " have Chatterly, would you like to invite them?";
							
							EmailUtils.inviteMembersToChatterly(ctx, membersToInvite, msg, new EmailUtils.InviteMemberDelegate() {
								
								@Override
								public void inviteComplete(int numEmailsSent) {
									
									NotificationCenter.trigger("ConversationFailedToCreate", Conversation.this);
									
									Database.sharedInstance(ctx).conversations.remove(Conversation.this);
									NotificationCenter.trigger("ConversationRemoved", Conversation.this);
									
								}
								
							});
							return;
							
						}
						
					}
					
					ErrorUtils.showAlert(ctx, "Unable to create", error, new DialogInterface.OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface dialog) {
							
							NotificationCenter.trigger("ConversationFailedToCreate", Conversation.this);
							
							Database.sharedInstance(ctx).conversations.remove(Conversation.this);
							NotificationCenter.trigger("ConversationRemoved", Conversation.this);
							
						}
						
					});
					
				}
				
			});
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * A synced conversation is left on the server first, and deleted and removed only after /leave
	 * succeeds; on failure everything stays in place. An unsynced one is deleted and removed at
	 * once.
	 */
	public void leave(final Context ctx) {

		if (serverId != null && !serverId.isEmpty()) {
			
			try {

				final ProgressDialog dialog = new ProgressDialog(ctx);
				dialog.setMessage("Leaving conversation...");
				dialog.setIndeterminate(true);
				dialog.show();
				
				JSONObject dict = new JSONObject();
				dict.put("conversationId", serverId);
				
				NetworkRequest.send(ctx, "/leave", dict, new NetworkRequest.Delegate() {

					@Override
					public void progress(int sentData, int totalToSend, int receivedData, int totalToReceive) { }

					@Override
					public void success(JSONObject data) {
						
						dialog.dismiss();
						
						delete(ctx);
						
						Database.sharedInstance(ctx).conversations.remove(Conversation.this);
						NotificationCenter.trigger("ConversationRemoved", Conversation.this);
						
					}

					@Override
					public void failed(String error, JSONObject data) {

						dialog.dismiss();
						ErrorUtils.showAlert(ctx, "Unable to leave", error, null);
						
					}
					
				});
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		} else {
			
			delete(ctx);
			
			Database.sharedInstance(ctx).conversations.remove(this);
			NotificationCenter.trigger("ConversationRemoved", this);
			
		}
		
	}

	/**
	 * Priority order: a single member with an image, drawn as a circle with radius half the image
	 * width (a 100 px wide image gives radius 50), then the public icon, then single-user,
	 * multi-user, and finally no-user icons.
	 */
	public Bitmap getPreviewImage(Context ctx) {
		
		if (members.size() == 1 && members.get(0).getImage(ctx) != null) {
			
			if (previewIcon != null) return previewIcon;
			
			Bitmap unrounded = members.get(0).getImage(ctx);
			previewIcon = ImageUtils.getRoundedCornerBitmap(unrounded, unrounded.getWidth() / 2);
			
			return previewIcon;
			
		} else if (isPublic())
			return ConversationIconGenerator.getPublicUserIcon(ctx);
		else if (members.size() == 1)
			return ConversationIconGenerator.getSingleUserIcon(ctx);
		else if (members.size() > 1)
			return ConversationIconGenerator.getMultiUserIcon(ctx);
		
		return ConversationIconGenerator.getNoUserIcon(ctx);

	}
	
	/**
	 * The server id and title are URL-encoded, so spaces become '+'. A missing title uses a fixed
	 * pre-encoded placeholder. UTF-8 support is required on every Java platform, so the null
	 * return is only a formal fallback.
	 */
	public String getLink() {
		
		try {
			
			String url = "http://chat-service.example/join.html?id=" + URLEncoder.encode(serverId, "UTF-8");
			
			if (title != null && !title.isEmpty())
				url = url + "&title=" + URLEncoder.encode(title, "UTF-8");
			else
				url = url + "&title=Untitled+Conversation";
			
			return url;
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		
	}
	
	/**
	 * Concatenates the display name, every member's name, and message texts, the texts only when
	 * unlocked, then lowercases with an English locale for stable case mapping. With no title,
	 * member names appear twice, once in the display name and once in the loop; that does not
	 * affect substring matching.
	 */
	public String getSearchString() {
		
		if (searchString == null) {
			
			searchString = getDisplayName();
			
			for (Member m: members)
				searchString = searchString + m.getDisplayName();
			
			if (isUnlocked())
				for (Message m: messages)
					searchString = searchString + m.getText();
	
			searchString = searchString.toLowerCase(Locale.ENGLISH);
			
		}
		
		return searchString;
		
	}
	
	/**
	 * Varargs convenience that copies its arguments into a list and hands it to the list overload.
	 */
	public void inviteMembers(Context ctx, Member ... members) {
		
		ArrayList<Member> m = new ArrayList<Member>();
		
		for (Member mem: members)
			m.add(mem);
		
		inviteMembers(ctx, m);
		
	}
	
	/**
	 * Sends each member's address hashes as one array. A member counts as failed if any of its
	 * hashes appears in any array under failedPeople; those members are then offered an email
	 * invite.
	 */
	public void inviteMembers(final Context ctx, final List<Member> members) {
		
		try {

			final ProgressDialog dialog = new ProgressDialog(ctx);
			dialog.setMessage(members.size() == 1 ? "Adding member..." : "Adding members...");
			dialog.setIndeterminate(true);
			dialog.show();
			
			JSONObject dict = new JSONObject();
			dict.put("conversationId", serverId);
			
			JSONArray ms = new JSONArray();
			dict.put("members", ms);
			
			for (Member m: members) {
				
				JSONArray as = new JSONArray();
				ms.put(as);
				
				for (String a: m.addressHashes)
					as.put(a);
				
			}
			
			NetworkRequest.send(ctx, "/invite", dict, new NetworkRequest.Delegate() {
				
				@Override
				public void progress(int sentData, int totalToSend, int receivedData, int totalToReceive) { }
				
				@Override
				public void success(JSONObject data) {
					
					dialog.dismiss();
					
					JSONArray failedPeople = data.optJSONArray("failedPeople");
					
					final ArrayList<Member> failedMembers = new ArrayList<Member>();
					
					for (Member member: members) {
						
						boolean failed = false;
						
						for (int i = 0; i < failedPeople.length(); i ++) {
							
							JSONArray addrs = failedPeople.optJSONArray(i);
							
							for (int x = 0; x < addrs.length(); x ++) {
								
								String addr = addrs.optString(x);
								
								if (member.hasHash(addr)) {
									
									failed = true;
									break;
									
								}
								
							}
							
						}
						
						if (failed)
							failedMembers.add(member);
						
					}
					
					// Sync runs before the failure check, so members the server did add arrive
					// through it even when some invites failed.
					Database.sharedInstance(ctx).sync();
					
					if (failedMembers.size() == 0)
						return;
					
					AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
					
					builder.setTitle(failedMembers.size() == 1 ? "Invite Member?" : "Invite Members?");
					
					builder.setMessage(
						failedMembers.size() == 1 ? 
							failedMembers.get(0).getDisplayName() + " doesn't have Chatterly. Would you like to invite them?" :
							failedMembers.size() + " people don't have Chatterly. Would you like to invite them?"
					);
					
					builder.setNeutralButton("Cancel", null);
					
					builder.setPositiveButton("Invite", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							EmailUtils.inviteMembersToChatterly(ctx, failedMembers, null, null);
							
						}
						
					});
					
					builder.show();
					
				}
				
				@Override
				public void failed(String error, JSONObject data) {
					
					dialog.dismiss();
					ErrorUtils.showAlert(ctx, "Unable to add members", error, null);
					
				}
				
			});
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * The local message list is not changed here; the sync after success brings in the server's
	 * result.
	 */
	public void deleteMessages(final Context ctx, boolean deleteAll) {
		
		try {

			final ProgressDialog dialog = new ProgressDialog(ctx);
			dialog.setMessage("Deleting...");
			dialog.setIndeterminate(true);
			dialog.show();
			
			JSONObject dict = new JSONObject();
			dict.put("conversationId", serverId);
			dict.put("allMessages", deleteAll);
			
			NetworkRequest.send(ctx, "/deleteMessages", dict, new NetworkRequest.Delegate() {
				
				@Override
				public void progress(int sentData, int totalToSend, int receivedData, int totalToReceive) { }
				
				@Override
				public void success(JSONObject data) {
					
					dialog.dismiss();
					Database.sharedInstance(ctx).sync();
					
				}
				
				@Override
				public void failed(String error, JSONObject data) {
					
					dialog.dismiss();
					ErrorUtils.showAlert(ctx, "Unable to delete messages", error, null);
					
				}
				
			});
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * True if any member holds this hash; false when there are no members.
	 */
	public boolean hasMemberWithHash(String hash) {
		
		for (Member m: members)
			if (m.hasHash(hash))
				return true;
		
		return false;
		
	}
	
}
