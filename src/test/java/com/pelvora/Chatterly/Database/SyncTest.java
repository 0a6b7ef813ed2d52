/*
 * Exercises syncing between the app and the backend, and conversations locked behind a password
 * key. conversationFrom has a peer create a private conversation naming the registered address's
 * hash, then post one message, both sealed with the given key. The first test follows that message
 * from sync through the saved file, a reload, the read receipt and a complete sync. The second
 * uses a key formed as k- plus a password, so the conversation stays locked until the matching
 * password is given.
 */
package com.pelvora.Chatterly.Database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.pelvora.Chatterly.AppTest;
import com.pelvora.Chatterly.Security.Security;
import com.pelvora.Shared.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

// J4 sync and J13 locked conversations
public class SyncTest extends AppTest {

    // The peer makes a conversation with this install and writes in it
    String conversationFrom(Peer peer, String me, String title, String key, String text) throws Exception {
        // The verify field holds a fixed word sealed with the same key as the message.
        JSONObject r = peer.call("/createConversation", new JSONObject().put("title", title)
                .put("verify", Security.encryptText(key, "Decrypted")).put("public", false)
                .put("members", new JSONArray().put(new JSONArray().put(Security.md5(me)))));
        String id = r.getString("conversationId");
        peer.call("/send", new JSONObject().put("conversationId", id).put("type", "text")
                .put("text", Security.encryptText(key, text)).put("mask", false).put("anonymous", false).put("autodestruct", 0));
        return id;
    }

    @Test
    public void syncMergesSavesEncryptedAndNotifies() throws Exception {
        register("ann@example.com");
        // a reply without the lists still ends the sync
        Host.setting("backendURL: " + servers.url() + "/getSettings?");
        db().sync();
        idle();
        // The real settings are restored right after the bare reply, so later syncs reach the
        // normal endpoints.
        Host.setting(servers.settings());
        // Even the reply without lists must leave the app no longer synchronizing.
        assertFalse(db().isSynchronizing());
        Peer bea = new Peer("Bea", "bea@example.com");
        // The default key lets the app read this conversation without a password.
        String id = conversationFrom(bea, "ann@example.com", "Secret Plans", Security.generateDefaultKey(), "Meet at noon");

        db().sync();
        idle();
        Conversation c = db().getConversation(id);
        assertEquals("Secret Plans", c.getTitle());
        // The member list holds only the peer, identified by its hash.
        assertEquals(1, c.getMembers().size());
        assertEquals("Meet at noon", c.getLatestMessage().getText());
        // A message synced from the peer arrives unread.
        assertFalse(c.getLatestMessage().isRead());
        assertTrue(c.getMembers().get(0).hasHash(bea.hash()));

        // the unread message shows a notification
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());

        // the saved file holds no plain text and is read back with the device id
        File cnv = new File(app.getFilesDir(), "conversations/" + id + ".cnv");
        String stored = new String(Files.readAllBytes(cnv.toPath()), "UTF-8");
        assertFalse(stored.contains("Secret Plans"));
        // The conversation id also names the file, yet it does not appear inside it.
        assertFalse(stored.contains(id));
        // Database.reset drops the in-memory copy, so the next lookup has to read and decrypt the
        // saved file.
        Database.reset(app);
        Conversation reloaded = db().getConversation(id);
        assertEquals("Meet at noon", reloaded.getLatestMessage().getText());

        // marking it read reaches the server and clears the notification
        reloaded.getLatestMessage().markRead(app);
        idle();
        assertEquals(0, shadowOf(nm).size());
        // The peer's query shows received set to true on its own message.
        assertTrue(bea.messages(id).getJSONObject(0).getBoolean("received"));
        // a complete sync takes the read flag from the server
        db().scheduleCompleteSync();
        db().sync();
        idle();
        assertTrue(reloaded.getLatestMessage().isRead());
    }

    @Test
    public void passwordConversationStaysLockedUntilUnlocked() throws Exception {
        register("ann@example.com");
        Peer bea = new Peer("Bea", "bea@example.com");
        String id = conversationFrom(bea, "ann@example.com", "Vault", "k-opensesame", "The code is 42");

        db().sync();
        idle();
        Conversation c = db().getConversation(id);
        // Without the password there is no key, so the message text is null and not ciphertext.
        assertFalse(c.isUnlocked());
        assertTrue(c.isSecure());
        assertNull(c.getLatestMessage().getText());

        // After a reload from the saved file the conversation is still locked.
        Database.reset(app);
        c = db().getConversation(id);
        assertFalse(c.isUnlocked());
        // A wrong password returns false and leaves the lock in place. The right password unlocks
        // it and decrypts the saved message.
        assertFalse(c.unlock("guess"));
        assertFalse(c.isUnlocked());
        assertTrue(c.unlock("opensesame"));
        assertEquals("The code is 42", c.getLatestMessage().getText());
    }
}
