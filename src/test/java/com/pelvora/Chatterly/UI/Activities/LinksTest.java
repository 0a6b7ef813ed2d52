/*
 * Runs the share-link, photo-wallpaper and tracker flows through real screens against the test
 * servers from AppTest. The share test reads the shortened link from the share screen, decodes the
 * QR code from a rendered screenshot, then expands the link back. The wallpaper test seeds the
 * photo cache and steps the stream photo by photo, sampling wallpaper pixels after each change.
 * The tracker test launches the Dashboard twice and counts install reports.
 */
package com.pelvora.Chatterly.UI.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.pelvora.Chatterly.AppTest;
import com.pelvora.Chatterly.Database.Conversation;
import com.pelvora.Chatterly.UI.Views.WallpaperView;
import com.pelvora.Shared.Host;
import com.pelvora.Shared.URLShortener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

// J18 share link, J26 Flickr wallpaper, J32 sales tracker
public class LinksTest extends AppTest {

    /**
     * NATIVE mode makes Robolectric draw views into real pixels. Without it, the screenshot and
     * the wallpaper samples would hold no image to decode or compare.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareLinkIsShortenedAndShownAsQrCode() throws Exception {
        register("ann@example.com");
        Conversation convo = new Conversation("c123", "Book Club");
        db().addConversation(convo);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("firstRun.shareLink", true).apply();
        ConversationActivity c = launch(ConversationActivity.class, new Intent().putExtra("localConversationId", convo.getConvoId()));
        // The menu item is matched by its title. The started screen is only recorded, and the next
        // line launches it from that intent.
        c.onOptionsItemSelected(item("Share Link"));
        LinkShareActivity share = launch(LinkShareActivity.class, nextActivity());
        // Shortening runs in the background, so the test polls up to 10000 ms for a link with the
        // shortener's prefix.
        Host.waitFor(app, () -> share.linkText.getText().toString().startsWith("https://goo.gl/"), 10000);
        final Uri shortLink = Uri.parse(share.linkText.getText().toString());

        // the QR code on the screen holds the short link
        View screen = share.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        int[] pixels = new int[shot.getWidth() * shot.getHeight()];
        shot.getPixels(pixels, 0, shot.getWidth(), 0, 0, shot.getWidth(), shot.getHeight());
        // ARGB pixels become luminance, the hybrid binarizer thresholds them locally, and the
        // reader searches the whole screenshot, so the code needs no cropping.
        String code = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(shot.getWidth(), shot.getHeight(), pixels)))).getText();
        assertEquals(shortLink.toString(), code);

        // and it expands back to the conversation's link
        final Uri[] expanded = new Uri[1];
        // The result goes into a one-slot array because the anonymous class can only capture
        // effectively final locals. failed() leaves the slot null, so the wait below cannot
        // succeed on an error.
        URLShortener.expandURL(shortLink, new URLShortener.URLShortenerDelegate() {
            @Override public void failed() {}
            @Override public void success(Uri uri) { expanded[0] = uri; }
        });
        Host.waitFor(app, () -> expanded[0] != null, 10000);
        assertEquals(convo.getLink(), expanded[0].toString());
    }

    // The colour the wallpaper shows near its corner
    static int wallpaperColor(WallpaperView v) {
        // A view that is not laid out yet has zero width or height, and createBitmap rejects a
        // zero size.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b.getPixel(2, 2);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void flickrWallpaperShowsAndUpdates() throws Exception {
        register("ann@example.com");
        // the last photo's details were cut short when written
        new File(app.getCacheDir(), "flickr").mkdirs();
        // The stream has to get past this partial record: the wait for "Blue Hour" succeeds only
        // if the first fetch still completes.
        Files.write(new File(app.getCacheDir(), "flickr/flickr_last_image.txt").toPath(), "Old Tit".getBytes("UTF-8"));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("ui.flickrWallpaper", true).apply();
        Dashboard d = launch(Dashboard.class, null);
        // The stream is created after the preference enables it, so getFlickrStream() can return
        // null at first and is checked before its title.
        Host.waitFor(app, () -> WallpaperView.getFlickrStream() != null && "Blue Hour".equals(WallpaperView.getFlickrStream().getLastTitle()), 20000);
        idle();
        assertEquals(View.VISIBLE, d.flickrBtn.getVisibility());
        assertNotNull(d.flickrBtn.getParent());
        WallpaperView wallpaper = Host.find(d.getWindow().getDecorView(), WallpaperView.class);
        // Each wallpaperColor call redraws the view. The first photo is expected to be bluer than
        // it is green.
        assertTrue(Color.blue(wallpaperColor(wallpaper)) > Color.green(wallpaperColor(wallpaper)));

        // the Flickr screen opens over the Dashboard, which is stopped under it
        FlickrActivity f = (FlickrActivity) Host.open(d, new Intent(app, FlickrActivity.class));
        assertEquals("Blue Hour", f.imgName.getText().toString());
        assertEquals("Ann Lee", f.authorName.getText().toString());
        // The labels change only once the next photo has arrived, so the test polls the title
        // rather than reading it at once.
        f.updateNow();
        Host.waitFor(app, () -> "Green Hills".equals(f.imgName.getText().toString()), 20000);
        assertEquals("Bo Chen", f.authorName.getText().toString());
        assertTrue(Color.green(wallpaperColor(wallpaper)) > Color.blue(wallpaperColor(wallpaper)));

        // with no photo left, the stream waits and the button comes back
        f.updateNow();
        Host.waitFor(app, () -> "Red Dunes".equals(f.imgName.getText().toString()), 20000);
        f.updateNow();
        // This succeeds only when the thread named "Flickr Update Thread" sits in a timed wait,
        // which is how the stream idles with no photos left, and the update button is enabled
        // again.
        Host.waitFor(app, () -> {
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (t.getName().equals("Flickr Update Thread") && t.getState() == Thread.State.TIMED_WAITING)
                    return f.updateBtn.isEnabled();
            return false;
        }, 20000);
        assertEquals("Update Now", f.updateBtn.getText().toString());
    }

    @Test
    public void installIsReportedOnceAndAdShown() throws Exception {
        register("ann@example.com");
        // The ad lists the android OS type and this app's package under runOn, which lets it show
        // here.
        servers.tracker.ads.put(new JSONObject().put("id", "7").put("title", "News").put("message", "Version 2 is out")
                .put("url", "http://example.com").put("osTypes", new JSONArray().put("android")).put("runOn", new JSONArray().put("com.pelvora.Chatterly")));
        launch(Dashboard.class, null);
        Host.waitFor(app, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "News".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()), 10000);
        // A second launch on the same install must not add a report. idle() lets anything it would
        // queue reach the tracker before the count.
        launch(Dashboard.class, null);
        idle();
        assertEquals(1, servers.tracker.reports.size());
        assertEquals("1", servers.tracker.reports.get(0).get("type"));
        assertEquals("com.pelvora.Chatterly", servers.tracker.reports.get(0).get("bundle"));
    }
}
