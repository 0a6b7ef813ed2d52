/*
 * Covers one-to-one conversations from the app's side, with a peer device checking what the
 * backend received. openWithBea registers this install, creates the peer, finds or creates the
 * conversation by the peer's address and opens it, and every test here starts from that open
 * ConversationActivity. The tests cover sent text, incoming sync, chat and conversation links,
 * attachment upload and download, and image resizing with preview and share. They also cover
 * deleting a message and leaving. What the peer fetches is decrypted with the default key and
 * compared with what the app sent.
 */
package com.pelvora.Chatterly.UI.Activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.VideoView;

import com.pelvora.Chatterly.AppTest;
import com.pelvora.Chatterly.Database.Conversation;
import com.pelvora.Chatterly.Database.Message;
import com.pelvora.Chatterly.Database.NotificationCenter;
import com.pelvora.Chatterly.Security.CryptorTask;
import com.pelvora.Chatterly.Security.Security;
import com.pelvora.Shared.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

// J7 conversation by email, J9 opening, J10 text, J11/J12 attachments, J15 delete, J16 leave
public class ConversationTest extends AppTest {

    Peer bea;

    ConversationActivity openWithBea() throws Exception {
        register("ann@example.com");
        bea = new Peer("Bea", "bea@example.com");
        // The address is given with different letter case and a trailing space, and the lookup
        // must still match the peer's registration.
        Conversation c = db().getConversationWithEmail("Bea@example.com ", true);
        ConversationActivity a = launch(ConversationActivity.class, new Intent(app, ConversationActivity.class).putExtra("localConversationId", c.getConvoId()));
        idle();
        // Idling after launch lets the activity create the conversation on the server, so
        // needsCreating is false when the test begins.
        assertFalse(c.needsCreating());
        return a;
    }

    String decrypt(JSONObject msg) throws Exception {
        // Conversations made this way use the default key, so the peer side can read the app's
        // messages with it.
        return Security.decryptText(Security.generateDefaultKey(), msg.getString("text"));
    }

    @Test
    public void textMessagesBothWays() throws Exception {
        ConversationActivity a = openWithBea();
        final List<Object> updated = new ArrayList<>();
        // Collects the data of every MessageUpdated notification. The listener stays registered
        // for the rest of the test.
        NotificationCenter.register("MessageUpdated", (name, data) -> updated.add(data));
        a.textInput.setText("  Hello Bea ");
        a.sendMsg();
        idle();
        // listeners hear of the sent message itself
        assertSame(a.conversation.getLatestMessage(), updated.get(updated.size() - 1));
        String id = a.conversation.getIdentifier();
        JSONArray seen = bea.messages(id);
        assertEquals(1, seen.length());
        // The leading and trailing spaces typed in the input are gone from the text the server
        // holds.
        assertEquals("Hello Bea", decrypt(seen.getJSONObject(0)));

        bea.call("/send", new JSONObject().put("conversationId", id).put("type", "text").put("mask", false)
                .put("anonymous", false).put("autodestruct", 0).put("text", Security.encryptText(Security.generateDefaultKey(), "Hi Ann")));
        // The peer's reply reaches the app only through this sync.
        db().sync();
        idle();
        assertEquals("Hi Ann", a.conversation.getLatestMessage().getText());
        // messages are listed under a date header
        assertTrue(a.listAdapter.getItem(0) instanceof Date);
        assertTrue(a.listAdapter.getItem(a.listAdapter.getCount() - 1) instanceof Message);
        for (int i = 0; i < a.listAdapter.getCount(); i++)
            assertNotNull(a.listAdapter.getView(i, null, a.list));

        // a chat link to Bea's address, written in any case, opens this conversation
        ConversationActivity b = launch(ConversationActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("chatterly://chat/BEA@Example.com")));
        assertSame(a.conversation, b.conversation);
        // and a conversation link by its id too
        ConversationActivity d = launch(ConversationActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("chatterly://conversation/" + id + "?title=x")));
        assertSame(a.conversation, d.conversation);
        assertEquals(1, db().getConversations().size());
        // a link with no address or id, or with no host, finds nothing
        for (String link : new String[] { "chatterly://chat", "chatterly://conversation/", "chatterly:/x" })
            assertTrue(launch(ConversationActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).isFinishing());
    }

    @Test
    public void attachmentUploadAndDownload() throws Exception {
        ConversationActivity a = openWithBea();
        // The 16-character line repeated 2000 times gives 32000 bytes.
        byte[] data = "a file to share\n".repeat(2000).getBytes("UTF-8");
        File f = new File(app.getCacheDir(), "notes.txt");
        Files.write(f.toPath(), data);

        final Message msg = new Message(a, a.conversation, Uri.fromFile(f), "notes.txt");
        // send encrypts and uploads the file. The wait ends when the state is back at STATE_NONE
        // and the encrypted copy is on disk.
        msg.send(a);
        Host.waitFor(app, () -> msg.getState() == Message.STATE_NONE && msg.hasEncryptedFile(app), 20000);
        idle();

        // Bea fetches the upload and decrypts it with the conversation key
        JSONObject seen = bea.messages(a.conversation.getIdentifier()).getJSONObject(0);
        assertEquals("notes.txt", seen.getString("attachmentFilename"));
        File enc = new File(app.getCacheDir(), "bea.enc"), dec = new File(app.getCacheDir(), "bea.txt");
        try (InputStream in = get(servers.url() + "/retrieveAttachment?c=" + a.conversation.getIdentifier() + "&m=" + seen.getString("id")
                + "&d=" + bea.deviceId + "&u=" + bea.userId + "&a=" + bea.appId)) {
            Files.write(enc.toPath(), in.readAllBytes());
        }
        final boolean[] done = new boolean[1];
        Security.decryptFile(app, Security.generateDefaultKey(), enc, dec, new CryptorTask.CryptorTaskDelegate() {
            @Override public void update(long bytesCompleted, long bytesTotal) {}
            @Override public void failed() {}
            @Override public void complete() { done[0] = true; }
        });
        Host.waitFor(app, () -> done[0], 10000);
        assertArrayEquals(data, Files.readAllBytes(dec.toPath()));

        // with no local copy left, the app downloads and decrypts it again
        msg.getEncryptedFile(app).delete();
        msg.downloadFile(app);
        Host.waitFor(app, () -> msg.hasEncryptedFile(app) && msg.getState() == Message.STATE_NONE, 10000);
        msg.decryptFile(app, false, false);
        Host.waitFor(app, () -> msg.hasDecryptedFile(app), 10000);
        // The round trip through upload, download and decryption gives back the original bytes.
        assertArrayEquals(data, Files.readAllBytes(msg.getDecryptedFile(app).toPath()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imageFromChooserIsResizedPreviewedOpenedAndShared() throws Exception {
        ConversationActivity a = openWithBea();
        // apply updates the in-memory preferences at once, so the chooser result handled below
        // already sees the low quality setting.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("media.imageQuality", "low").apply();
        File photo = new File(app.getCacheDir(), "beach.jpg");
        // At 2000 pixels wide the image is over the low-quality cap, so resizing has to happen.
        Bitmap bmp = Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // Calls the result handler directly, as if the chooser had returned the photo. The handler
        // creates and sends the message.
        a.onActivityResult(ConversationActivity.CHOOSER_RESULT, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        final Message msg = a.conversation.getLatestMessage();
        Host.waitFor(app, () -> msg.getState() == Message.STATE_NONE && msg.hasEncryptedFile(app), 20000);
        idle();

        msg.decryptFile(app, false, false);
        // The preview bitmap appears once decryption has finished.
        Host.waitFor(app, () -> msg.getAttachmentPreview() != null, 10000);
        // "low" quality sends at most 800 pixels
        BitmapFactory.Options o = new BitmapFactory.Options();
        // inJustDecodeBounds makes the decoder read only the image size, without building a
        // bitmap.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(msg.getDecryptedFile(app).getPath(), o);
        assertEquals(800, o.outWidth);
        // The attachment keeps the original filename even though the image was re-encoded.
        assertEquals("beach.jpg", msg.getAttachmentFilename());

        msg.openFile(a);
        Intent preview = nextActivity();
        // openFile starts FilePreviewActivity with the decrypted file's absolute path in the
        // filepath extra.
        assertEquals(msg.getDecryptedFile(app).getAbsolutePath(), preview.getStringExtra("filepath"));
        assertEquals(FilePreviewActivity.class.getName(), preview.getComponent().getClassName());
        FilePreviewActivity shown = launch(FilePreviewActivity.class, preview);
        // The preview shows the image at its stored width of 800.
        assertEquals(800, Host.find(shown.getWindow().getDecorView(), ImageView.class).getDrawable().getIntrinsicWidth());
        assertEquals("Share", shadowOf(shown).getOptionsMenu().getItem(0).getTitle());

        msg.share(a);
        Intent chooser = nextActivity();
        // The chooser wraps the share intent. Its stream is a content URI from the attachments
        // authority, not a file path.
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", shared.getScheme());
        assertEquals("com.pelvora.chatterly.attachments", shared.getAuthority());

        // a video plays in the preview
        File clip = new File(msg.getDecryptedFile(app).getParentFile(), "clip.mp4");
        // Sixteen zero bytes are enough, because the check is only that the preview starts its
        // VideoView for this file.
        Files.write(clip.toPath(), new byte[16]);
        FilePreviewActivity video = launch(FilePreviewActivity.class, new Intent().putExtra("filepath", clip.getPath()));
        assertEquals(ShadowVideoView.START, shadowOf(Host.find(video.getWindow().getDecorView(), VideoView.class)).getCurrentVideoState());
    }

    @Test
    public void deleteMessageAndLeave() throws Exception {
        ConversationActivity a = openWithBea();
        a.textInput.setText("oops");
        a.sendMsg();
        idle();
        Conversation c = a.conversation;
        String id = c.getIdentifier();
        // delete removes the message locally and marks it on the server, where the peer still sees
        // it with deleted set to true.
        c.getLatestMessage().delete(a);
        idle();
        assertNull(c.getLatestMessage());
        assertTrue(bea.messages(id).getJSONObject(0).getBoolean("deleted"));

        // the owner leaves: the conversation goes here and for Bea
        c.leave(a);
        idle();
        assertTrue(db().getConversations().isEmpty());
        assertFalse(new File(app.getFilesDir(), "conversations/" + id + ".cnv").exists());
        JSONArray convos = bea.call("/query", new JSONObject().put("filterDate", 0)).getJSONArray("conversations");
        assertTrue(convos.getJSONObject(0).getBoolean("deleted"));
    }
}
