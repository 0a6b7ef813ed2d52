/*
 * Walks through conversation creation, settings and message options, QR scanning, sharing a camera
 * photo, and member management. It uses Peer accounts on the test backend to check what other
 * users receive. Each test registers Ann first. Screens are launched from intents the app recorded
 * with nextActivity(), and idle() lets background work settle before assertions.
 * conversationFromBea makes a conversation that exists on the backend but not yet locally.
 */
package com.pelvora.Chatterly.UI.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pelvora.Chatterly.AppTest;
import com.pelvora.Chatterly.Database.Contact;
import com.pelvora.Chatterly.Database.Conversation;
import com.pelvora.Chatterly.Database.Member;
import com.pelvora.Chatterly.Database.Message;
import com.pelvora.Chatterly.Security.Security;
import com.pelvora.Chatterly.UI.Views.WallpaperView;
import com.pelvora.Chatterly.Utils.FileUtils;
import com.pelvora.Shared.Host;
import com.pelvora.Shared.URLShortener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;

// J8 create, J14 message options, J17 members, J19 QR scan, J20 share, J25 settings
public class ScreensTest extends AppTest {

    /**
     * The verify field is the text "Decrypted" encrypted under the default key, so this
     * conversation needs no password to read.
     */
    String conversationFromBea(Peer bea, String title, boolean isPublic) throws Exception {
        return bea.call("/createConversation", new JSONObject().put("title", title).put("public", isPublic)
                .put("verify", Security.encryptText(Security.generateDefaultKey(), "Decrypted"))
                .put("members", new JSONArray())).getString("conversationId");
    }

    @Test
    public void createConversationWithPasswordEmailAndTag() throws Exception {
        Host.contacts.addContact("Bea Park", "bea@example.com");
        register("ann@example.com");
        Peer bea = new Peer("Bea", "bea@example.com");
        new Peer("Dan", "dan@example.com");
        // Loading contacts with true seems to sync them against registered users. idle() lets that
        // finish before the first contact is tagged.
        db().getContacts(true);
        idle();
        db().getContacts().get(0).addTag(app, "Team");

        CreateConversationActivity a = launch(CreateConversationActivity.class, null);
        a.titleField.setText("Team Chat");
        a.passwordField.setText("pw");
        a.emailField.setText("dan@example.com");
        a.addEmail();
        // This simulates choosing the tag "Team" in the tag picker, which adds the contacts
        // carrying that tag.
        a.onActivityResult(CreateConversationActivity.REQUEST_TAG, Activity.RESULT_OK, new Intent().putExtra("tag", "Team"));
        a.create();
        Intent result = shadowOf(a).getResultIntent();

        Dashboard d = launch(Dashboard.class, null);
        // The Dashboard takes the creation result and starts the conversation screen, which the
        // next line launches.
        d.onActivityResult(Dashboard.REQUEST_CREATE_CONVERSATION, Activity.RESULT_OK, result);
        ConversationActivity c = launch(ConversationActivity.class, nextActivity());
        idle();
        assertEquals("Team Chat", c.conversation.getTitle());
        // The members include one address entered by hand and the contacts added through the tag.
        assertEquals(2, c.conversation.getMembers().size());
        assertTrue(c.conversation.isSecure());

        // Bea has it, and reads it only with the password
        JSONObject convo = bea.call("/query", new JSONObject().put("filterDate", 0)).getJSONArray("conversations").getJSONObject(0);
        assertEquals("Team Chat", convo.getString("title"));
        // With a password set, the verify text is not readable with the default key. The assertion
        // below expects the key string that goes with the password "pw".
        assertNull(Security.decryptText(Security.generateDefaultKey(), convo.getString("verify")));
        assertEquals("Decrypted", Security.decryptText("k-pw", convo.getString("verify")));
    }

    @Test
    public void settingsAndMessageOptions() throws Exception {
        register("ann@example.com");
        Peer bea = new Peer("Bea", "bea@example.com");
        new WallpaperView(app);
        SettingsActivity s = launch(SettingsActivity.class, null);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        s.optionsBtn.performClick();
        assertTrue(prefs.getBoolean("ui.showMessageOptions", false));
        s.qualityBtn.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Item 0 of the quality dialog maps to the value "low".
        shadowOf(dialog).clickOnItem(0);
        assertEquals("low", prefs.getString("media.imageQuality", ""));
        assertNull(WallpaperView.getFlickrStream());
        // The Flickr button toggles the static stream: the first click creates it and the second
        // removes it again.
        s.flickrBtn.performClick();
        assertNotNull(WallpaperView.getFlickrStream());
        s.flickrBtn.performClick();
        assertNull(WallpaperView.getFlickrStream());

        // the options row shows in a conversation, and a masked message goes out masked
        String id = conversationFromBea(bea, "Options", true);
        Conversation convo = new Conversation(id, "Options");
        db().addConversation(convo);
        ConversationActivity c = launch(ConversationActivity.class, new Intent().putExtra("localConversationId", convo.getConvoId()));
        idle();
        // The mask button shows only because message options were turned on above.
        assertEquals(View.VISIBLE, c.maskBtn.getVisibility());
        c.maskBtn.setChecked(true);
        c.textInput.setText("hidden");
        c.sendMsg();
        idle();
        // Bea sees the message flagged as masked, which proves the flag travels with the sent
        // message.
        assertTrue(bea.messages(id).getJSONObject(0).getBoolean("masked"));

        // an autodestruct message removes itself once its time is up
        prefs.edit().putBoolean("ui.sendMasked", false).putInt("ui.sendAutodestruct", 1).apply();
        // With autodestruct set to 1, the message removes itself from the conversation within the
        // 10000 ms wait.
        final Message m = new Message(app, convo, "gone soon");
        m.startAutodestruct(app);
        Host.waitFor(app, () -> !convo.getMessages().contains(m), 10000);
    }

    @Test
    public void qrCodeOfALinkOpensTheConversation() throws Exception {
        register("ann@example.com");
        Peer bea = new Peer("Bea", "bea@example.com");
        String id = conversationFromBea(bea, "Book Club", true);
        String link = new Conversation(id, "Book Club").getLink();

        // the link travels shortened
        final Uri[] shortLink = new Uri[1];
        // A Google API key is set before shortening; the test expects shortening to succeed with
        // it.
        URLShortener.setGoogleAPIKey("YOUR_GOOGLE_API_KEY");
        URLShortener.shortenURL(Uri.parse(link), new URLShortener.URLShortenerDelegate() {
            @Override public void failed() {}
            @Override public void success(Uri uri) { shortLink[0] = uri; }
        });
        Host.waitFor(app, () -> shortLink[0] != null, 10000);

        QRScanActivity a = launch(QRScanActivity.class, null);
        // The preview size sets both the QR bitmap and the frame, so module positions match what
        // the scanner reads.
        Camera camera = a.scanner.getCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix qr = new QRCodeWriter().encode(shortLink[0].toString(), BarcodeFormat.QR_CODE, size.width, size.height);
        // The frame has the size of a YUV 4:2:0 buffer: a full luminance plane plus half as much
        // chroma. For example, 640×480 gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Only the luminance plane is filled, dark for set modules and white otherwise. The chroma
        // part stays zero, which is enough for a QR decoder that reads luminance.
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++)
                frame[y * size.width + x] = (byte) (qr.get(x, y) ? 0 : 255);
        // Robolectric's SurfaceView has no surface, so the frame goes straight to the preview callback
        a.scanner.onPreviewFrame(frame, camera);
        idle();

        ConversationActivity c = launch(ConversationActivity.class, nextActivity());
        idle();
        // The scan opens the conversation that the short link expands to, matched by its backend
        // identifier.
        assertEquals(id, c.conversation.getIdentifier());
        assertEquals("Book Club", c.conversation.getTitle());
        assertTrue(a.isFinishing());

        // the screen's surface goes as it leaves, and the camera is released for other apps
        a.scanner.surfaceDestroyed(a.scanner.getHolder());
        // Destroying the surface is what releases the camera, so leaving the screen frees it.
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void cameraPhotoIsSharedIntoNewConversation() throws Exception {
        register("ann@example.com");
        Peer bea = new Peer("Bea", "bea@example.com");
        Dashboard d = launch(Dashboard.class, null);
        idle();

        // the camera app writes the photo where the Dashboard asked
        d.cameraBtn.performClick();
        Intent camera = nextActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The photo's size and colour only need to make a valid JPEG at the path the Dashboard
        // handed to the camera.
        Bitmap bmp = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xFF336699);
        try (FileOutputStream out = new FileOutputStream(FileUtils.getLastTempPhotoFile())) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The data intent is null, as from camera apps that write to the given path, so the
        // Dashboard must read the stored temp file.
        d.onActivityResult(Dashboard.REQUEST_CAMERA, Activity.RESULT_OK, null);
        ShareActivity share = launch(ShareActivity.class, nextActivity());
        assertEquals("Share to", share.getTitle().toString());

        // Bea has no conversation yet: the conversation screen creates it, then the photo goes
        Conversation convo = db().getConversationWithEmail("bea@example.com", true);
        // Because the conversation is new, sharing first opens the conversation screen, launched
        // on the next line, which creates it before the photo is sent.
        share.conversationListConversationSelected(convo);
        launch(ConversationActivity.class, nextActivity());
        // The test waits until the share screen has finished and the photo message has a server
        // id, meaning it reached the backend.
        Host.waitFor(app, () -> share.isFinishing() && convo.getLatestMessage() != null && convo.getLatestMessage().hasServerId(), 20000);
        idle();
        JSONArray got = bea.messages(convo.getIdentifier());
        assertEquals(1, got.length());
        // The attachment keeps the temp photo file's name.
        assertEquals(FileUtils.getLastTempPhotoFile().getName(), got.getJSONObject(0).getString("attachmentFilename"));

        // into a conversation that exists, it goes at once
        ShareActivity again = launch(ShareActivity.class, share.getIntent());
        // Reuses the first share intent. The conversation now exists, so no conversation screen is
        // started and the photo is sent directly.
        again.conversationListConversationSelected(convo);
        // The backend call can throw while polling, and that counts as not ready yet.
        Host.waitFor(app, () -> {
            try {
                return bea.messages(convo.getIdentifier()).length() == 2;
            } catch (Exception e) {
                return false;
            }
        }, 20000);
        assertTrue(again.isFinishing());

        // a content address whose provider gives no details is named by its last segment
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setClipData(ClipData.newRawUri("", Uri.parse("content://media/external/file/7")));
        ShareActivity third = launch(ShareActivity.class, send);
        third.conversationListConversationSelected(convo);
        // No wait is needed here, because the filename is set when the message is created.
        assertEquals("7", convo.getLatestMessage().getAttachmentFilename());
    }

    @Test
    public void membersAreListedInvitedAndRemoved() throws Exception {
        register("ann@example.com");
        new Peer("Bea", "bea@example.com");
        new Peer("Cal", "cal@example.com");
        Conversation convo = db().getConversationWithEmail("bea@example.com", true);
        launch(ConversationActivity.class, new Intent().putExtra("localConversationId", convo.getConvoId()));
        idle();

        MembersActivity m = launch(MembersActivity.class, new Intent().putExtra("cId", convo.getIdentifier()));
        // Before the invite, the list holds a single member.
        assertEquals(1, m.listAdapter.getCount());
        m.inviteByEmail();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((android.widget.EditText) Host.find(dialog.getWindow().getDecorView(), android.widget.EditText.class)).setText("cal@example.com");
        // The invite dialog's text field is found by type and filled, then the positive button
        // sends the invite.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, m.listAdapter.getCount());

        Member cal = (Member) m.listAdapter.getItem(1);
        // Members are matched by the md5 hash of their address.
        assertTrue(cal.hasHash(Security.md5("cal@example.com")));
        // contextMember is set directly, as a long press on Cal's row would set it, before the
        // Remove item is chosen.
        m.contextMember = cal;
        m.onContextItemSelected(item("Remove"));
        idle();
        assertEquals(1, m.listAdapter.getCount());
        // A complete sync reloads the conversation from the backend, so the member count confirms
        // that the removal was stored there.
        db().scheduleCompleteSync();
        db().sync();
        idle();
        assertEquals(1, convo.getMembers().size());
    }
}
