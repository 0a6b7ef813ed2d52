/*
 * Checks how the app reports incoming messages: a summary notification for unread messages, a
 * per-message transfer notification, and a push broadcast that starts a sync. A Peer is built
 * lazily on the first messageFromBea call, which also creates one private conversation with the
 * registered install. Later sends reuse the saved id, so all messages in a test land in that one
 * conversation.
 */
package com.pelvora.Chatterly.Database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.pelvora.Chatterly.AppTest;
import com.pelvora.Chatterly.Security.Security;
import com.pelvora.Chatterly.UI.Activities.Dashboard;
import com.pelvora.Shared.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

// J30 notifications, J31 push
public class NotificationsTest extends AppTest {

    Peer bea;
    String id;

    /**
     * The first call creates the conversation, with the default key and the registered address's
     * hash as the only member entry. Later calls skip straight to sending.
     */
    void messageFromBea(String text) throws Exception {
        if (bea == null) {
            bea = new Peer("Bea", "bea@example.com");
            id = bea.call("/createConversation", new JSONObject().put("title", "").put("public", false)
                    .put("verify", Security.encryptText(Security.generateDefaultKey(), "Decrypted"))
                    .put("members", new JSONArray().put(new JSONArray().put(Security.md5("ann@example.com"))))).getString("conversationId");
        }
        // The text is sealed with the default key, the same one the verify field used, so the app
        // reads it without a password.
        bea.call("/send", new JSONObject().put("conversationId", id).put("type", "text").put("mask", false).put("anonymous", false)
                .put("autodestruct", 0).put("text", Security.encryptText(Security.generateDefaultKey(), text)));
    }

    @Test
    public void dismissingTheNotificationMarksAllRead() throws Exception {
        register("ann@example.com");
        messageFromBea("one");
        messageFromBea("two");
        db().sync();
        idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is fetched by the id 1001. The two sends before the sync make the
        // summary text count two unread messages.
        Notification n = shadowOf(nm).getNotification(1001);
        assertEquals("2 new messages", n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        // tapping it opens the conversation
        Conversation c = db().getConversation(id);
        // getIntExtra falls back to 0, so a missing extra fails the check unless the local id also
        // happens to be 0.
        assertEquals(c.getConvoId(), shadowOf(n.contentIntent).getSavedIntent().getIntExtra("localConversationId", 0));

        // Sending the delete intent runs the app's dismissal handling. After idle, the manager
        // must hold no notifications and every message must be read.
        n.deleteIntent.send();
        idle();
        assertEquals(0, shadowOf(nm).size());
        for (Message m : c.getMessages())
            assertTrue(m.isRead());
        // A complete sync then pulls the flags back from the server, which shows that the read
        // state reached the backend and not only memory.
        db().scheduleCompleteSync();
        db().sync();
        idle();
        for (Message m : c.getMessages())
            assertTrue(m.isRead());
    }

    @Test
    public void transferNotificationOpensItsConversation() throws Exception {
        register("ann@example.com");
        // an unread message notification shows for Bea's conversation
        messageFromBea("hello");
        db().sync();
        idle();
        // This conversation exists only locally. Its transfer notification must still point at it,
        // not at the peer's conversation, whose unread notification is also showing.
        Conversation docs = new Conversation("docs", "Docs");
        db().addConversation(docs);
        Message m = new Message(app, docs, "report");
        m.attachmentFilename = "report.pdf";
        // 512 and 2048 are passed as the bytes completed and the total for the progress display.
        m.showNotification(app, "Uploading...", 512, 2048);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The lookup uses the MessageStatus tag and the message's own notificationId, so it cannot
        // pick up the unread-summary notification.
        Notification n = shadowOf(nm).getNotification("MessageStatus", m.notificationId);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(docs.getConvoId(), open.getIntExtra("localConversationId", 0));
        m.hideNotification(app);
        assertEquals(null, shadowOf(nm).getNotification("MessageStatus", m.notificationId));
    }

    @Test
    public void pushTokenIsSentAndAPushSyncs() throws Exception {
        register("ann@example.com");
        Dashboard d = Host.launch(Dashboard.class, null);
        // Waits up to ten seconds for a push token and for the sync that follows to end.
        Host.waitFor(app, () -> db().getPushToken() != null && !db().isSynchronizing(), 10000);
        idle();
        String token = db().getPushToken();
        assertNotNull(token);
        // The backend's record for this install's app id must hold the same token the app stored.
        assertEquals(token, servers.backend.apps.get(db().getAppId()).pushToken);

        messageFromBea("ping");
        // The broadcast carries no payload, so the sync it triggers is what has to fetch the new
        // message.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()));
        idle();
        assertEquals("ping", db().getConversation(id).getLatestMessage().getText());
        // The dashboard must still be open after the push is handled.
        assertFalse(d.isFinishing());
    }
}
