/*
 * Holds the app's single shared model: registration state kept in SharedPreferences, conversations
 * loaded from .cnv files, and a cached contact list. A sync posts the stored filterDate (and the
 * push token, if any) to /query, then merges the returned conversations, members and messages into
 * the in-memory list. It saves each changed conversation once, moves filterDate forward and
 * reports the results through string events on NotificationCenter. The class also manages the
 * Android account used for system syncs, the one status-bar notification for unread messages, and
 * deletion of cache files. The first call to sharedInstance must pass a non-null Context, because
 * load reads preferences through appContext.
 */
package com.pelvora.Chatterly.Database;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;

import com.pelvora.Chatterly.Network.NetworkRequest;
import com.pelvora.Chatterly.R;
import com.pelvora.Chatterly.Security.Security;
import com.pelvora.Chatterly.UI.Activities.ConversationActivity;
import com.pelvora.Chatterly.UI.Notification.NotificationBroadcastReceiver;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Main database/model class for the Chatterly app.
 */
public class Database {

    /**
     * Created lazily by sharedInstance and set back to null by reset, so the next sharedInstance
     * call builds a fresh instance and reloads it from disk.
     */
    static Database _db = null; // singleton instance
    // Access details
    Context appContext = null;
    /**
     * Set true only after a successful /register response, and cleared when a sync fails with
     * invalid_appid. Persisted under key "r".
     */
    boolean registered = false;
    /**
     * Becomes true on the first successful sync after registration. That first sync also marks its
     * incoming messages as read. Persisted under key "v".
     */
    boolean verified = false;
    /**
     * Persisted under key "wv". It is saved before the /register request goes out, so it is kept
     * even when registration fails.
     */
    String verifyingEmail = null; // email which is in the process of verifying
    /**
     * Filled from the /register response and persisted under key "u".
     */
    String userId = null; 
    /**
     * Filled from the /register response and persisted under key "a". Losing registration through
     * invalid_appid does not clear it.
     */
    String appId = null; // app access id
    /**
     * Sent as "filterDate" in each /query request. It is replaced by the server's value only after
     * a response has been fully applied, and set to 0 by scheduleCompleteSync and reset.
     */
    long filterDate = 0; // date/time after which we can safely fetch messages/conversations since we know we already have all of them before this time
    /**
     * Non-null while a /query request is in flight. While it is set, sync() only raises
     * startNextSyncImmediately instead of sending another request.
     */
    NetworkRequest syncRequest = null; // current request we're using to sync
    /**
     * The list is handed straight to callers by getConversations. Locally created conversations
     * are inserted at index 0, while sync appends new ones at the end, until
     * getConversations(true) re-sorts the list in place.
     */
    ArrayList<Conversation> conversations = new ArrayList<>(); // array of our conversation objects
    /**
     * Kept only in memory and not written by save(), so after the process restarts it is null
     * until setPushToken is called again.
     */
    String pushToken = null;
    /**
     * Raised when sync() is called during a running request. Every success and failure path checks
     * it after clearing isSynchronizing and then starts one more sync.
     */
    boolean startNextSyncImmediately = false; // should we start another sync immediately upon this one completing?
    /**
     * Null until the first ContactsFetchTask completes with a non-null list. A null result from a
     * later fetch leaves the previous list in place.
     */
    List<Contact> contacts = null; // cached contacts, may be stale
    /**
     * True from the moment a request is sent until its callback has finished handling the response
     * or the error.
     */
    boolean isSynchronizing = false;
    MediaPlayer incomingSound = null; // preloaded sound to be played when an incoming message arrives
    MediaPlayer outgoingSound = null; // preloaded sound to be played when an outgoing message sends
    /**
     * Non-null while a fetch runs. getContacts checks it so that a second fetch is not started
     * until the first one's listener has cleared it.
     */
    ContactsFetchTask contactsFetch = null; // current async contact fetch task

    /**
     * Get/create the shared database instance
     */
    public static Database sharedInstance(Context ctx) {
        // load runs here, before appContext is assigned below, so load sets appContext itself from
        // ctx. On this first call ctx must not be null.
        if (_db == null) {
            _db = new Database();
            _db.load(ctx);
        }
        // The application context is stored instead of ctx, so the singleton never keeps a
        // reference to a short-lived Activity or Service. Later calls with a null ctx keep the
        // existing context.
        if (ctx != null)
            _db.appContext = ctx.getApplicationContext();
        return _db;
    }

    /**
     * Clear the cache and the stored preferences
     */
    public static void reset(Context ctx) {
        // With deleteTop set to false, the cache directory is emptied but the directory itself is
        // kept.
        File cache = ctx.getCacheDir();
        recursiveDelete(cache, false);

        // Every key that load reads is overwritten with its default rather than removed. Because
        // of this, "wv", "u" and "a" reload as empty strings instead of null.
        SharedPreferences.Editor prefs = ctx.getSharedPreferences("ChatterlyPrefs", Context.MODE_PRIVATE).edit();
        prefs.putBoolean("r", false);
        prefs.putBoolean("v", false);
        prefs.putString("wv", "");
        prefs.putString("u", "");
        prefs.putString("a", "");
        prefs.putLong("filterDate", 0);
        prefs.apply();

        // The old instance is dropped, so the next sharedInstance call constructs and loads a new
        // Database from the cleared preferences.
        _db = null;
    }

    // Loads persistent data from our preferences and conversation files, and preloads the sounds
    void load(Context ctx) {
        if (ctx != null)
            appContext = ctx.getApplicationContext();

        // Missing keys fall back to false, null or 0. A fresh install therefore starts
        // unregistered and unverified, and its first sync is complete from filterDate 0.
        SharedPreferences prefs = appContext.getSharedPreferences("ChatterlyPrefs", Context.MODE_PRIVATE);
        registered = prefs.getBoolean("r", false);
        verified = prefs.getBoolean("v", false);
        verifyingEmail = prefs.getString("wv", null);
        userId = prefs.getString("u", null);
        appId = prefs.getString("a", null);
        filterDate = prefs.getLong("filterDate", 0);

        try {
            // Each conversation is stored as one .cnv file in the "conversations" folder of
            // internal storage. The name is lowercased with Locale.ENGLISH so that locale-specific
            // case rules cannot change the extension match.
            File convoDir = new File(appContext.getFilesDir(), "conversations");
            if (convoDir.exists() && convoDir.isDirectory()) {
                for (final File f : convoDir.listFiles()) {
                    if (f.getName().toLowerCase(Locale.ENGLISH).endsWith(".cnv")) {
                        try {
                            // If a file cannot be parsed, it is deleted and filterDate is reset to
                            // 0. The next sync then fetches everything and recreates that
                            // conversation from the server. This works only because filterDate has
                            // already been read from preferences above; otherwise the preference
                            // value would overwrite the 0.
                            Conversation convo = new Conversation(f);
                            conversations.add(convo);
                        } catch (Exception e) {
                            e.printStackTrace();
                            f.delete();
                            scheduleCompleteSync();
                        }
                    }
                }
            }
            System.out.println("Loaded " + conversations.size() + " conversations");
            // This event fires after loading even when no conversation was found.
            NotificationCenter.trigger("DatabaseUpdated");
        } catch (Exception e) {
            // A failure while scanning keeps the conversations added so far, and loading carries
            // on with the sounds.
            e.printStackTrace();
        }

        try {
            // The sound is played on the system stream, so its volume follows the system volume
            // setting. prepare() is called synchronously here so that a later start() can play at
            // once.
            incomingSound = new MediaPlayer();
            incomingSound.setAudioStreamType(AudioManager.STREAM_SYSTEM);
            incomingSound.setDataSource(ctx, Uri.parse("android.resource://com.pelvora.Chatterly/" + R.raw.incoming_message));
            incomingSound.prepare();

            outgoingSound = new MediaPlayer();
            outgoingSound.setAudioStreamType(AudioManager.STREAM_SYSTEM);
            outgoingSound.setDataSource(ctx, Uri.parse("android.resource://com.pelvora.Chatterly/" + R.raw.outgoing_message));
            outgoingSound.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing if the player could not be created.
     */
    public void playIncomingSound() {
        if (incomingSound != null)
            incomingSound.start();
    }

    public void playOutgoingSound() {
        if (outgoingSound != null)
            outgoingSound.start();
    }

    // save prefs
    private void save() {
        // Writes the same keys that load reads. Android treats putString with a null value as
        // removing the key, so a null field reloads as null. apply() writes in the background,
        // while the fields in memory already hold the new values.
        SharedPreferences.Editor prefs = appContext.getSharedPreferences("ChatterlyPrefs", Context.MODE_PRIVATE).edit();
        prefs.putBoolean("r", registered);
        prefs.putBoolean("v", verified);
        prefs.putString("wv", verifyingEmail);
        prefs.putString("u", userId);
        prefs.putString("a", appId);
        prefs.putLong("filterDate", filterDate);
        prefs.apply();
    }

    // Sets the push token we need for push notifications
    public void setPushToken(String token) {
        // The token is only stored in memory. It is sent with the next sync request and is not
        // persisted.
        try {
            pushToken = token;
            System.out.println("Saving new push token");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getPushToken() {
        return pushToken;
    }

    /**
     * Are we registered yet?
     */
    public boolean isRegistered() {
        return registered;
    }

    /**
     * Are we verified yet?
     */
    public boolean isVerified() {
        return verified;
    }

    /**
     * Get the email we're verifying with (may be null)
     */
    public String getVerifyingEmail() {
        return verifyingEmail;
    }

    /**
     * Get this device's name
     */
    public String getDeviceName() {
        // Build.MODEL is the device model name reported by the system.
        return Build.MODEL;
    }

    /**
     * Get this device's id, a hash of the device's hardware identifiers
     * (this is not the same as the app id)
     */
    public String getDeviceId() {
        // Concatenating with "" turns a null identifier into the text "null" instead of throwing.
        // Each source that throws (for example because a permission or the hardware is missing)
        // adds an empty string instead.
        String androidId = "" + Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        String telephonyId = "";
        try {
            TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
            telephonyId = "" + tm.getDeviceId();
        } catch (Throwable e) {
        }

        String wifiId = "";
        try {
            WifiManager wm = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
            wifiId = "" + wm.getConnectionInfo().getMacAddress();
        } catch (Throwable e) {
        }

        // The three parts are joined without separators and passed to Security.sha256.
        return Security.sha256(androidId + telephonyId + wifiId);
    }

    /**
     * Get our user ID, if we have one
     */
    public String getUserId() {
        return userId;
    }

    /**
     * Get our currently registered app id
     */
    public String getAppId() {
        return appId;
    }

    /**
     * Register as a user with a given name and email address
     */
    public void registerUser(final String name, final String email) {
        try {
            // The request body has three fields; both displayName and deviceName take the name
            // argument.
            JSONObject o = new JSONObject();
            o.put("displayName", name);
            o.put("deviceName", name);
            o.put("address", email);

            // The email is saved before the request is sent, so getVerifyingEmail returns it even
            // while registration is still pending or after it has failed.
            verifyingEmail = email;
            save();

            // Upload and download progress is ignored; only success and failure change state.
            NetworkRequest.send(appContext, "/register", o, new NetworkRequest.Delegate() {

                @Override
                public void progress(int sent, int sendTotal, int received, int receiveTotal) {

                }

                @Override
                public void success(JSONObject data) {
                    try {
                        // getString throws when a key is missing. The catch below then sets
                        // registered back to false and fires RegisterAppFailed instead of
                        // RegisterAppComplete.
                        userId = data.getString("userId");
                        appId = data.getString("appId");
                        registered = true;

                        // setup the android account for this email
                        setupAccount(email);

                        // The preferences are saved only after registered, userId and appId are
                        // all set and the account has been created, so a half-parsed response is
                        // never written to disk.
                        save();

                        NotificationCenter.trigger("RegisterAppComplete");
                    } catch (Exception e) {
                        e.printStackTrace();
                        registered = false;
                        NotificationCenter.trigger("RegisterAppFailed");
                    }
                }

                @Override
                public void failed(String error, JSONObject data) {
                    System.out.println("Register app failed: " + error);
                    registered = false;
                    NotificationCenter.trigger("RegisterAppFailed");
                }
            });
        } catch (Exception e) {
            // This catch only sees exceptions thrown while building the request. In that case
            // neither RegisterAppComplete nor RegisterAppFailed fires.
            e.printStackTrace();
        }
    }

    /**
     * Schedule a complete sync (from filter date 0)
     */
    public void scheduleCompleteSync() {
        // Only the field in memory changes. It reaches preferences on the next save(), and the
        // next sync sends 0, so the server returns its full data set.
        filterDate = 0;
    }

    /**
     * Sync with the server
     */
    public void sync() {
        sync(null);
    }

    public void requestSync() {
        // For each Chatterly account, the sync framework is asked to run a sync if the account is
        // syncable for the dbprovider authority; otherwise a sync runs directly. With two
        // non-syncable accounts, the second call finds the first request in flight and only queues
        // a follow-up sync.
        AccountManager am = (AccountManager) appContext.getSystemService(Context.ACCOUNT_SERVICE);
        Account[] accounts = am.getAccountsByType("com.pelvora.chatterly.account");
        for (final Account a : accounts) {
            if (ContentResolver.getIsSyncable(a, "com.pelvora.chatterly.dbprovider") > 0) {
                ContentResolver.requestSync(a, "com.pelvora.chatterly.dbprovider", new Bundle());
            } else
                sync();
        }

        // With no account at all, for example before registration, the sync runs directly.
        if (accounts.length == 0)
            sync();
    }

    /**
     * Sync, but get a callback
     */
    public void sync(final SyncListener listener) {
        // While a request is in flight, only the follow-up flag is set. The listener given to this
        // call is not stored, so only the running request's listener is told the outcome.
        if (syncRequest != null)
            startNextSyncImmediately = true;
        else {
            startNextSyncImmediately = false;
            try {
                NotificationCenter.trigger("DatabaseSyncStarted");
                isSynchronizing = true;

                JSONObject data = new JSONObject();
                // filterDate tells the server which changes to return. The push token is added
                // only when it is neither null nor empty.
                data.put("filterDate", filterDate);
                if (pushToken != null && !pushToken.isEmpty())
                    data.put("pushToken", pushToken);
                System.out.println("Sync started");
                // The returned request is kept in syncRequest, and both callbacks clear it first.
                syncRequest = NetworkRequest.send(appContext, "/query", data, new NetworkRequest.Delegate() {

                    @Override
                    public void progress(int sent, int sendTotal, int received, int receiveTotal) {
                    }

                    @Override
                    public void success(JSONObject data) {
                        // Clearing this first means that a sync() call made from the listeners or
                        // event handlers below starts a real request instead of only setting the
                        // flag.
                        syncRequest = null;

                        // The first successful sync after registration marks the app as verified.
                        // Messages in that batch are stored as read, so they cause no sound,
                        // notification or download.
                        boolean ignoreNewMsgs = false;
                        if (verified == false) {
                            verified = true;
                            save();
                            NotificationCenter.trigger("AppVerified");
                            ignoreNewMsgs = true;
                        }

                        try {
                            int numConversations = 0;
                            int numMembers = 0;
                            int numMessages = 0;
                            int numDeletes = 0;

                            // The three arrays are handled in this order: conversations, members,
                            // messages. Members and messages that belong to a conversation created
                            // earlier in the same response therefore find it. A missing array
                            // makes getJSONArray throw, and the catch at the end handles it.
                            JSONArray arr = data.getJSONArray("conversations");
                            // The contains checks let each changed conversation appear once, so
                            // each is saved only once after all arrays are processed.
                            ArrayList<Conversation> convosToSave = new ArrayList<>();
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject obj = arr.getJSONObject(i);

                                Conversation convo = getConversation(obj.getString("id"));
                                numConversations++;
                                // A deleted entry for a conversation that is not held locally
                                // changes nothing, but it still counts toward numConversations.
                                if (obj.has("deleted") && obj.getBoolean("deleted")) {
                                    // this conversation was deleted, remove it locally
                                    if (convo != null) {
                                        // The conversation is deleted, taken off the list, and
                                        // then announced with ConversationRemoved, which carries
                                        // the removed object.
                                        convo.delete(appContext);
                                        conversations.remove(convo);
                                        NotificationCenter.trigger("ConversationRemoved", convo);
                                        numDeletes++;
                                    }
                                } else {
                                    // A new conversation starts with needsJoining set to true, and
                                    // "owner" is read only here.
                                    if (convo == null) {
                                        // new conversation, add
                                        convo = new Conversation();
                                        // no key yet: getKey() decides from the server's verify
                                        convo.key = "";
                                        convo.serverId = obj.getString("id");
                                        convo.title = obj.optString("title", "");
                                        convo.verify = obj.getString("verify");
                                        convo.publicConversation = obj.optBoolean("public", false);
                                        convo.owner = obj.optBoolean("owner", false);

                                        // The conversation is appended to the list, so until a
                                        // sorted fetch it appears after the ones that already
                                        // existed.
                                        convo.needsJoining = true;

                                        if (!convosToSave.contains(convo))
                                            convosToSave.add(convo);
                                        conversations.add(convo);
                                        // org.json's optString returns the text "null" for a JSON
                                        // null value. This check, like the others of its kind
                                        // below, turns that into an empty string.
                                        if (convo.title.equals("null"))
                                            convo.title = "";
                                    } else {
                                        // existing conversation, update
                                        convo.title = obj.optString("title", "");
                                        convo.verify = obj.getString("verify");
                                        // This gives the same result as optBoolean("public",
                                        // false) when the value is a boolean. Owner and serverId
                                        // are left unchanged on an update.
                                        convo.publicConversation = obj.has("public") ? obj.getBoolean("public") : false;
                                        // Cleared on every update of an existing conversation.
                                        convo.checkedDefaultKey = false;

                                        if (!convosToSave.contains(convo))
                                            convosToSave.add(convo);
                                        if (convo.title.equals("null"))
                                            convo.title = "";
                                    }

                                }
                            }

                            // Members whose conversation is not known locally are skipped and are
                            // not counted.
                            arr = data.getJSONArray("members");
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject obj = arr.getJSONObject(i);

                                Conversation convo = getConversation(obj.getString("conversationId"));
                                if (convo != null) {
                                    Member member = convo.getMember(obj.getString("id"));

                                    numMembers++;
                                    // Deleting a member the conversation does not have changes
                                    // nothing and is not counted as a delete.
                                    if (obj.has("deleted") && obj.getBoolean("deleted")) {
                                        if (member != null) {
                                            convo.removeMember(member);
                                            if (!convosToSave.contains(convo))
                                                convosToSave.add(convo);
                                            numDeletes++;
                                        }
                                    } else {
                                        // "addressHashes" is read with getJSONArray, so a member
                                        // entry without it throws and ends processing of the whole
                                        // response in the catch below.
                                        if (member == null) {
                                            member = new Member();
                                            member.serverId = obj.getString("id");
                                            member.displayName = obj.optString("name", "");
                                            if (member.displayName.equals("null"))
                                                member.displayName = "";
                                            JSONArray a = obj.getJSONArray("addressHashes");
                                            for (int x = 0; x < a.length(); x++)
                                                member.addHash(a.getString(x));
                                            convo.addMember(member);
                                            if (!convosToSave.contains(convo))
                                                convosToSave.add(convo);
                                        } else {
                                            member.displayName = obj.optString("name", "");
                                            if (member.displayName.equals("null"))
                                                member.displayName = "";
                                            // The hashes are cleared and re-added, so after an
                                            // update the member holds exactly the server's list,
                                            // and hashes the server dropped are removed.
                                            member.clearHashes();
                                            JSONArray a = obj.getJSONArray("addressHashes");
                                            for (int x = 0; x < a.length(); x++)
                                                member.addHash(a.getString(x));
                                            if (!convosToSave.contains(convo))
                                                convosToSave.add(convo);
                                        }
                                    }
                                }
                            }

                            // These three values collect results across the whole batch, so a sync
                            // plays at most one sound, updates the notification once and starts at
                            // most one download.
                            Message msgToDownload = null;
                            boolean playIncomingSound = false;
                            boolean updateNotifications = false;
                            arr = data.getJSONArray("messages");
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject obj = arr.getJSONObject(i);

                                Conversation convo = getConversation(obj.getString("conversationId"));
                                if (convo != null) {
                                    Message msg = convo.getMessage(obj.getString("id"));
                                    numMessages++;
                                    // A message counts as deleted if the server flags it or if its
                                    // id is in the conversation's deletedMessages. Because of the
                                    // second check, such an id is never added again by a later
                                    // sync.
                                    if ((obj.has("deleted") && obj.getBoolean("deleted")) || convo.deletedMessages.contains(obj.getString("id"))) {
                                        if (msg != null) {
                                            convo.removeMessage(msg);

                                            if (!convosToSave.contains(convo))
                                                convosToSave.add(convo);

                                            numDeletes++;
                                        }
                                    } else {
                                        if (msg == null) {
                                            // "type", "masked", "received", "fromUs", "read" and
                                            // "date" are read with the throwing getters, so a new
                                            // message missing any of them fails the whole sync.
                                            // The other fields fall back to empty strings or 0.
                                            msg = new Message();
                                            msg.serverId = obj.getString("id");
                                            msg.text = obj.optString("text", "");
                                            msg.type = obj.getInt("type");
                                            msg.masked = obj.getBoolean("masked");
                                            msg.received = obj.getBoolean("received");
                                            msg.fromUs = obj.getBoolean("fromUs");
                                            msg.fromHash = obj.optString("fromHash", "");
                                            msg.autodestruct = obj.optInt("autodestruct", 0);
                                            msg.attachmentId = obj.optString("attachmentId", "");
                                            msg.attachmentFilename = obj.optString("attachmentFilename", "");
                                            // A message is unread only if it is not our own, this
                                            // is not the verifying sync, and the server says it is
                                            // not read. For example, a message from another member
                                            // with read=false after verification gets unread set
                                            // to true.
                                            msg.unread = (msg.fromUs || ignoreNewMsgs) ? false : !obj.getBoolean("read");
                                            // The server date is taken as milliseconds since the
                                            // epoch.
                                            msg.date = new Date(obj.getLong("date"));
                                            if (msg.text.equals("null"))
                                                msg.text = "";
                                            if (msg.fromHash.equals("null"))
                                                msg.fromHash = "";
                                            if (msg.attachmentId.equals("null"))
                                                msg.attachmentId = "";
                                            if (msg.attachmentFilename.equals("null"))
                                                msg.attachmentFilename = "";

                                            convo.addMessage(msg);

                                            if (!convosToSave.contains(convo))
                                                convosToSave.add(convo);

                                            // A new unread message in the conversation on screen
                                            // only plays the incoming sound. In any other
                                            // conversation it makes the notification be shown
                                            // again with sound.
                                            if (!ignoreNewMsgs && msg.unread) {
                                                if (msg.conversation.isVisible())
                                                    playIncomingSound = true;
                                                else
                                                    updateNotifications = true;
                                                // Only the last new unread file message of this
                                                // batch is kept. Only that one has its file
                                                // downloaded.
                                                if (msg.getType() == Message.TYPE_FILE)
                                                    msgToDownload = msg;
                                            }
                                        } else {
                                            // Only delivery status, attachment fields and read
                                            // state are refreshed on a known message. Its text,
                                            // type, sender and date are kept as first stored.
                                            msg.received = obj.getBoolean("received");
                                            msg.attachmentId = obj.optString("attachmentId", "");
                                            msg.attachmentFilename = obj.optString("attachmentFilename", "");
                                            msg.unread = (msg.fromUs || ignoreNewMsgs) ? false : !obj.getBoolean("read");

                                            if (!convosToSave.contains(convo))
                                                convosToSave.add(convo);

                                            if (msg.attachmentId.equals("null"))
                                                msg.attachmentId = "";
                                            if (msg.attachmentFilename.equals("null"))
                                                msg.attachmentFilename = "";

                                            // One MessageUpdated event fires for each known
                                            // message in the response, whether or not any field
                                            // actually changed.
                                            NotificationCenter.trigger("MessageUpdated", msg);
                                        }
                                    }
                                }
                            }

                            // save the changed conversations
                            for (final Conversation convo : convosToSave) {
                                // Saving happens after all three arrays are applied, so a
                                // conversation touched by several entries is written once with its
                                // final state.
                                convo.save(appContext);
                            }

                            if (playIncomingSound)
                                playIncomingSound();

                            // update notifications
                            showUnreadNotifications(updateNotifications);

                            // download the file of a new file message (if any)
                            if (msgToDownload != null)
                                msgToDownload.downloadFile(appContext);

                            // filterDate moves forward only after everything has been applied and
                            // saved. If any earlier step throws, the old value stays and the next
                            // sync asks for the same range again.
                            filterDate = data.getLong("filterDate");
                            save();

                            System.out.println("Sync complete, updated " + numConversations + " conversations, " + numMembers + " members, " + numMessages + " messages, and " + numDeletes + " deletes.");

                            // Entries that were skipped, such as members of unknown conversations,
                            // are not counted, but conversation entries are counted even when
                            // nothing changed.
                            if (numConversations > 0 || numMembers > 0 || numMessages > 0 || numDeletes > 0) {
                                NotificationCenter.trigger("DatabaseUpdated");
                            }

                            // The listener runs before isSynchronizing is cleared and before
                            // DatabaseSyncFinished fires. A follow-up sync requested in the
                            // meantime starts last.
                            if (listener != null)
                                listener.syncComplete();

                            isSynchronizing = false;
                            NotificationCenter.trigger("DatabaseSyncFinished");

                            if (startNextSyncImmediately)
                                sync();
                        } catch (Exception e) {
                            // Changes already made to the objects in memory are kept, but
                            // conversations that were not yet saved stay unsaved, and filterDate
                            // is not advanced.
                            e.printStackTrace();
                            if (listener != null)
                                listener.syncFailed();
                            isSynchronizing = false;
                            NotificationCenter.trigger("DatabaseSyncFinished");
                            if (startNextSyncImmediately)
                                sync();
                        }
                    }

                    @Override
                    public void failed(String error, JSONObject data) {
                        syncRequest = null;
                        // The server rejected the app id. Both flags are cleared and the Android
                        // account is removed, so isRegistered() returns false. userId and appId
                        // keep their values.
                        if (error.equals("invalid_appid")) {
                            // the application id is invalid, drop our registration
                            verified = false;
                            registered = false;

                            removeAccount();

                            save();
                            System.out.println("Unable to sync: App no longer registered");
                            NotificationCenter.trigger("AppNoLongerRegistered");
                        } else {
                            // Any other error is only logged. State stays unchanged, so the next
                            // sync sends the same filterDate again.
                            System.out.println("Unable to sync: " + error);
                        }
                        // The failure path finishes in the same order as the success path:
                        // listener, then the flag and the finish event, then any queued sync.
                        if (listener != null)
                            listener.syncFailed();
                        isSynchronizing = false;
                        NotificationCenter.trigger("DatabaseSyncFinished");
                        if (startNextSyncImmediately)
                            sync();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isSynchronizing() {
        // Reflects the request state only; it says nothing about a sync run by the system sync
        // framework.
        return isSynchronizing;
    }

    /**
     * Get the conversation object from a server id, or null if we have no such conversation locally
     */
    public Conversation getConversation(String id) {
        // A linear search by server id through the shared list. The first match is returned.
        for (Conversation convo : conversations) {
            if (convo.serverId.equals(id))
                return convo;
        }
        return null;
    }

    /**
     * Get a list of all conversations
     */
    public List<Conversation> getConversations() {
        return conversations;
    }

    /**
     * Gets a list of all conversations, optionally sorted by most recent to oldest
     */
    public List<Conversation> getConversations(boolean sorted) {
        // The shared list is sorted in place, so callers of getConversations() without sorting
        // also see the new order afterwards.
        if (sorted) {
            Collections.sort(conversations, new Comparator<Conversation>() {

                @Override
                public int compare(Conversation lhs, Conversation rhs) {
                    Message lm = lhs.getLatestMessage();
                    Message rm = rhs.getLatestMessage();
                    // Newest latest message comes first, and conversations without messages go
                    // last. For example, if lhs's latest message is at 100 and rhs's is at 200,
                    // Long.compare(200, 100) returns 1, which puts lhs after rhs. If lhs has no
                    // messages and rhs has some, the result is 1, so lhs goes after rhs.
                    return (rm == null && lm != null) ? -1 : ((rm != null && lm == null) ? 1 : ((rm == null && lm == null) ? 0 : Long.compare(rm.getDate().getTime(), lm.getDate().getTime())));
                }
            });
        }
        return conversations;
    }

    /**
     * Show unread notifications, with optional sound
     */
    public void showUnreadNotifications(boolean notify) {
        // see if we have unread messages

        ArrayList<Message> msgs = new ArrayList<>();
        // Collects unread messages from all conversations, except those whose notification the
        // user has hidden.
        for (final Conversation c : conversations) {
            for (final Message m : c.messages) {
                if (m.unread && !m.notificationHiddenByUser)
                    msgs.add(m);
            }
        }

        // With no qualifying messages, the notification is removed, so reading the last unread
        // message clears it on the next call.
        if (msgs.size() == 0) {
            // no messages, clear notifications
            clearNotifications();
        } else {
            // sort, most recent first
            Collections.sort(msgs, Collections.<Message>reverseOrder());

            // setup the notification
            NotificationCompat.Builder notif = new NotificationCompat.Builder(appContext);
            // Lights are always requested. Sound and vibration are added below only when notify is
            // true.
            notif.setSmallIcon(R.drawable.notification_small);

            notif.setDefaults(Notification.DEFAULT_LIGHTS);

            if (notify)
                notif.setSound(Uri.parse("android.resource://com.pelvora.Chatterly/" + R.raw.notification_message));

            // With one message, a big-text style shows its whole text. With more messages, an
            // inbox style lists one line per message.
            if (msgs.size() == 1) {
                // one message, provide picture, use big text
                System.out.println("Showing one message notification");
                final Message msg = msgs.get(0);
                final Member from = msg.getFrom();
                // The title falls back in this order: the conversation title, then the sender's
                // display name, then "New message". The text is replaced by a prompt while the
                // conversation is not unlocked.
                boolean hasTitle = msg.getConversation().title != null && msg.getConversation().title.length() > 0;
                boolean canUseDisplayName = from != null;
                boolean unlocked = msg.getConversation().isUnlocked();
                final String notifyText = msg.getNotificationText();
                notif.setContentTitle(hasTitle ? msg.getConversation().title : (canUseDisplayName ? from.getDisplayName() : "New message"));
                notif.setContentText(unlocked ? msg.getText() : "This conversation is locked. Tap here to unlock it.");
                if (notify)
                    notif.setTicker(notifyText);
                if(notify)
                    notif.setDefaults(Notification.DEFAULT_LIGHTS|Notification.DEFAULT_VIBRATE);
                // The notification shows the message's time instead of the time it was posted.
                notif.setWhen(msg.getDate().getTime());
                // getImage is called a second time to set the icon. This matters if the call is
                // costly.
                if (canUseDisplayName && from.getImage(appContext) != null) {
                    notif.setLargeIcon(from.getImage(appContext));
                }

                NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                style.setBigContentTitle(hasTitle ? msg.getConversation().title : (canUseDisplayName ? from.getDisplayName() : "New message"));
                style.bigText(unlocked ? msg.getText() : "This conversation is locked. Tap here to unlock it.");
                notif.setStyle(style);
            } else {
                // multiple messages, provide inbox
                final Message msg = msgs.get(0);
                // The title, text, time and icon come from the newest unread message. The inbox
                // lines cover all of them, newest first.
                System.out.println("Showing multiple message notification");

                final Member from = msg.getFrom();
                final String notifyText = msg.getNotificationText();
                boolean hasTitle = msg.getConversation().title != null && msg.getConversation().title.length() > 0;
                boolean canUseDisplayName = from != null;
                boolean unlocked = msg.getConversation().isUnlocked();

                notif.setContentTitle(hasTitle ? msg.getConversation().title : (canUseDisplayName ? from.getDisplayName() : "New message"));
                notif.setContentText(unlocked ? msg.getText() : "This conversation is locked. Tap here to unlock it.");
                if (notify)
                    notif.setTicker(notifyText);
                if(notify)
                    notif.setDefaults(Notification.DEFAULT_LIGHTS|Notification.DEFAULT_VIBRATE);
                notif.setWhen(msg.getDate().getTime());
                if (canUseDisplayName && from.getImage(appContext) != null) {
                    notif.setLargeIcon(from.getImage(appContext));
                }

                NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
                style.setBigContentTitle("New messages:");
                style.setSummaryText(msgs.size() + " new messages");
                // Each line uses getNotificationText, the same text used for the ticker.
                for(final Message m : msgs) {
                    style.addLine(m.getNotificationText());

                }
                notif.setStyle(style);
            }

            // setup delete intent to mark the message as read
            Intent intent = new Intent(appContext, NotificationBroadcastReceiver.class);
            // When the user dismisses the notification, this broadcast goes to
            // NotificationBroadcastReceiver with the action extra "mark_read".
            intent.putExtra("com.pelvora.Chatterly.action", "mark_read");
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras on each call.
            PendingIntent pi = PendingIntent.getBroadcast(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            notif.setDeleteIntent(pi);

            // Tapping opens ConversationActivity. REORDER_TO_FRONT and SINGLE_TOP bring an
            // existing instance forward instead of stacking a new one.
            Intent i = new Intent(appContext, ConversationActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The conversation opened is that of the newest unread message. It is passed by its
            // local id, not its server id.
            i.putExtra("localConversationId", msgs.get(0).conversation.localConvoId);
            PendingIntent pi2 = PendingIntent.getActivity(appContext, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

            notif.setContentIntent(pi2);

            NotificationManager nm = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 1001 is also used by clearNotifications, so each call replaces the
            // previous notification instead of adding one.
            nm.notify(1001, notif.build());
        }
    }

    /**
     * Removes the message notification created by this app
     */
    public void clearNotifications() {
        System.out.println("Clearing notifications");
        NotificationManager nm = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification that showUnreadNotifications posts under the same id.
        nm.cancel(1001);
    }

    public void cleanupFiles() {
        // Deletes the "decrypted", "generated" and "temp" folders of the cache, including the
        // folders themselves. Other cache content is left alone.
        File cache = appContext.getCacheDir();
        final File decrypted = new File(cache, "decrypted");
        final File generated = new File(cache, "generated");
        final File temp = new File(cache, "temp");

        recursiveDelete(decrypted, true);
        recursiveDelete(generated, true);
        recursiveDelete(temp, true);
    }

    /**
     * Children are deleted before their parent because File.delete does not remove a directory
     * that still has entries. With deleteTop false, only the contents go.
     */
    public static void recursiveDelete(File f, boolean deleteTop) {
        if (f.isDirectory()) {
            for (File f2 : f.listFiles())
                recursiveDelete(f2, true);
        }
        if (deleteTop)
            f.delete();
    }

    /**
     * Frees as much memory as we can.
     */
    public void freeMemory() {
        // Each conversation handles its own release.
        for (final Conversation c : conversations)
            c.freeMemory();
    }

    // interface for sync
    public interface SyncListener {
        /**
         * sync(listener) calls syncComplete after a response has been applied. It calls syncFailed
         * after a server error or an exception while applying the response.
         */
        void syncComplete();
        void syncFailed();
    }

    // sets up/adds the android account
    void setupAccount(String email) {
        try {
            // Existing Chatterly accounts are removed first, then one account named after the
            // email is added.
            AccountManager am = (AccountManager) appContext.getSystemService(Context.ACCOUNT_SERVICE);
            for (final Account a : am.getAccountsByType("com.pelvora.chatterly.account"))
                am.removeAccount(a, null, null);
            final Account a = new Account(email, "com.pelvora.chatterly.account");
            // addAccountExplicitly returns false if the account could not be added, for example
            // when it already exists. In that case only an error is printed.
            if (am.addAccountExplicitly(a, null, null)) {
                System.out.println("Account created");
                // Marks the new account as syncable and enables automatic sync for the authority
                // string passed here.
                ContentResolver.setIsSyncable(a, "com.pelvora.chatterly.account", 1);
                ContentResolver.setSyncAutomatically(a, "com.pelvora.chatterly.account", true);
            } else {
                System.err.println("Unable to add account to account manager!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // removes the android account
    void removeAccount() {
        // Called when the server reports an invalid app id. The removals run without callbacks,
        // and their results are not checked.
        AccountManager am = (AccountManager) appContext.getSystemService(Context.ACCOUNT_SERVICE);
        for (final Account a : am.getAccountsByType("com.pelvora.chatterly.account"))
            am.removeAccount(a, null, null);
    }

    public List<Contact> getContacts() {
        return getContacts(false);
    }

    public List<Contact> getContacts(final boolean forceUpdate) {
        // A fetch starts when nothing is cached or an update is forced, and only if no fetch is
        // already running. The method returns the current cache at once, which is null on the
        // first call. When the fetch completes, DatabaseUpdated fires so callers can ask again.
        if ((contacts == null || forceUpdate) && contactsFetch == null) {
            // we dont have any contacts yet, or we need to update

            contactsFetch = new ContactsFetchTask();
            contactsFetch.setContext(appContext);
            contactsFetch.setListener(new ContactsFetchTask.Listener() {
                @Override
                public void complete(final List<Contact> contactsList) {
                    contactsFetch = null;
                    if (contactsList != null) {
                        contacts = contactsList;
                        NotificationCenter.trigger("DatabaseUpdated");
                    }

                }
            });
            // THREAD_POOL_EXECUTOR lets the fetch run in parallel instead of waiting behind other
            // AsyncTasks on the default serial executor.
            contactsFetch.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        return contacts;
    }


    /**
     * Get a conversation which only contains the specified contact, optionally creating one if necessary
     */
    public Conversation getConversationWithContact(final Contact contact, boolean createIfNotFound) {
        // A contact with no hashed emails cannot be matched or used to build a member, so null is
        // returned even when createIfNotFound is true.
        if(contact.getHashedEmails() == null || contact.getHashedEmails().size() == 0)
            return null;

        // try to find existing
        for (final Conversation convo : conversations) {
            // Only conversations with exactly one member match. The first match in list order is
            // returned.
            if (convo.members.size() == 1) {
                // check to see if we have any hashes for this contact
                if (convo.members.get(0).hasHash(contact.getHashedEmails())) {
                    return convo;
                }
            }
        }
        // The new conversation is put at the front of the list and announced with
        // ConversationAdded. It is not saved to disk here.
        if (createIfNotFound) {
            Conversation convo = new Conversation();
            Member member = new Member();
            member.contact = contact;
            member.addresses = contact.getEmails();
            member.addressHashes = contact.getHashedEmails();
            convo.addMember(member);
            conversations.add(0, convo);
            NotificationCenter.trigger("ConversationAdded", convo);
            return convo;
        }
        return null;
    }

    public Conversation getConversationWithEmail(final String email, boolean createIfNotFound) {
        final String hashedEmail = Security.md5(email.trim().toLowerCase(Locale.ENGLISH));

        // try to find existing
        for (final Conversation convo : conversations) {
            if (convo.members.size() == 1) {
                // check to see if the only member has this email's hash
                if (convo.members.get(0).hasHash(hashedEmail)) {
                    return convo;
                }
            }
        }
        // The raw email goes into the member's addresses, while lookups use only its hash.
        if (createIfNotFound) {
            Conversation convo = new Conversation();
            Member member = new Member();
            member.addresses.add(email);
            member.addressHashes.add(hashedEmail);
            convo.addMember(member);
            conversations.add(0, convo);
            NotificationCenter.trigger("ConversationAdded", convo);
            return convo;
        }
        return null;
    }

    /**
     * Unlike getConversationWithEmail, this always creates a new conversation, even if a
     * one-member conversation with this hash already exists.
     */
    public Conversation createConversationWithEmail(final String email, String title) {
        final String hashedEmail = Security.md5(email.trim().toLowerCase(Locale.ENGLISH));

        Conversation convo = new Conversation();
        convo.title = title;
        Member member = new Member();
        member.addresses.add(email);
        member.addressHashes.add(hashedEmail);
        convo.addMember(member);
        conversations.add(0, convo);
        NotificationCenter.trigger("ConversationAdded", convo);
        return convo;
    }

    /**
     * The caller must supply a hash made the same way as in getConversationWithEmail, or an
     * existing conversation will not match.
     */
    public Conversation getConversationWithHash(final String hashedEmail, boolean createIfNotFound) {
        // try to find existing
        for (final Conversation convo : conversations) {
            if (convo.members.size() == 1) {
                // check to see if the only member has this hash
                if (convo.members.get(0).hasHash(hashedEmail)) {
                    return convo;
                }
            }
        }
        // The member gets only the hash and no plain address.
        if (createIfNotFound) {
            Conversation convo = new Conversation();
            Member member = new Member();
            member.addressHashes.add(hashedEmail);
            convo.addMember(member);
            conversations.add(0, convo);
            NotificationCenter.trigger("ConversationAdded", convo);
            return convo;
        }
        return null;
    }

    /**
     * Like createConversationWithEmail, this always creates a conversation, here starting from an
     * already hashed email.
     */
    public Conversation createConversationWithHash(final String hashedEmail, String title) {
        Conversation convo = new Conversation();
        convo.title = title;
        Member member = new Member();
        member.addressHashes.add(hashedEmail);
        convo.addMember(member);
        conversations.add(0, convo);
        NotificationCenter.trigger("ConversationAdded", convo);
        return convo;
    }

    /**
     * The conversation is put at the front of the list and announced, but it is not saved.
     */
    public void addConversation(final Conversation convo) {
        conversations.add(0, convo);
        NotificationCenter.trigger("ConversationAdded", convo);
    }

    // get a conversation by its id
    public Conversation getConversation(final int id) {
        for (final Conversation c : conversations) {
            if (c.getConvoId() == id)
                return c;
        }
        return null;
    }

    /**
     * Searches the cached contact list, so it depends on a contact fetch having completed.
     */
    public Contact getContact(String id) {
        for (Contact c : contacts) {
            if (c.contactId.equals(id))
                return c;
        }
        return null;
    }

    /**
     * Gathers all tags across the cached contacts without duplicates, in the order they are first
     * seen.
     */
    public List<String> getTags() {
        ArrayList<String> list = new ArrayList<>();

        for (Contact c : contacts) {
            for (String t : c.tags) {
                if (!list.contains(t))
                    list.add(t);
            }
        }

        return list;
    }

    /**
     * Returns a new list, so changing it does not change the cache.
     */
    public List<Contact> getContactsWithTag(String tag) {
        ArrayList<Contact> cs = new ArrayList<>();
        for (Contact c : contacts) {
            if (c.hasTag(tag))
                cs.add(c);
        }
        return cs;
    }
}
