/*
 * Sets up each Robolectric test with the application from RuntimeEnvironment and the Servers that
 * Host.start returns, then gives the subclasses helpers to build on. register takes the app's own
 * Database through sign-up, confirms the address over HTTP and then syncs. It idles the main
 * looper between steps so that queued work finishes before the next step needs it. Peer plays a
 * second device by posting JSON straight to the same server URL. It keeps the user and app ids
 * from its register reply and sends them with every later call.
 */
package com.pelvora.Chatterly;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.MenuItem;

import com.pelvora.Chatterly.Database.Database;
import com.pelvora.Chatterly.Security.Security;
import com.pelvora.Shared.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import stubs.Servers;

/**
 * Base of the tests: a fresh install of the app, talking to the replacement servers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;
    protected Servers servers;

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Every helper and Peer builds its request URLs from servers.url().
        servers = Host.start(app);
    }

    protected Database db() {
        return Database.sharedInstance(app);
    }

    // Registers this install through the app and verifies the address on the backend
    protected void register(String email) throws Exception {
        // Each Host.idle lets the app's queued work run before the next step relies on it: the
        // registration before the address is verified, and the sync before register returns.
        db().registerUser("Tester", email);
        Host.idle(app);
        verify(email);
        db().sync();
        Host.idle(app);
    }

    /**
     * The address is URL-encoded because it goes in a query string. The stream is closed without
     * being read, because only the request itself matters.
     */
    protected void verify(String email) throws Exception {
        get(servers.url() + "/verify?address=" + URLEncoder.encode(email, "UTF-8")).close();
    }

    protected void idle() throws Exception {
        Host.idle(app);
    }

    protected <T extends Activity> T launch(Class<T> c, Intent i) {
        return Host.launch(c, i);
    }

    protected Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    // A menu item as the user picks it
    protected static MenuItem item(String title) {
        RoboMenuItem i = new RoboMenuItem();
        i.setTitle(title);
        return i;
    }

    protected static InputStream get(String url) throws Exception {
        return new URL(url).openStream();
    }

    /**
     * Another install of the app on another device, talking to the same backend.
     */
    protected class Peer {
        /**
         * deviceId is a fresh random UUID, so each Peer acts as a separate device.
         */
        public final String email, deviceId = UUID.randomUUID().toString();
        public String userId, appId;

        public Peer(String name, String email) throws Exception {
            this.email = email;
            // call runs before userId and appId are set, so it puts null for them, which org.json
            // treats as removing those keys. The reply then fills both fields.
            JSONObject r = call("/register", new JSONObject().put("displayName", name).put("deviceName", name).put("address", email));
            userId = r.getString("userId");
            appId = r.getString("appId");
            verify(email);
        }

        public String hash() {
            // Trimming and lowercasing the address first makes the hash independent of surrounding
            // spaces and letter case.
            return Security.md5(email.trim().toLowerCase());
        }

        public JSONObject call(String endpoint, JSONObject body) throws Exception {
            // Every request carries the three identity fields. The caller's body object is changed
            // in place.
            body.put("deviceId", deviceId).put("userId", userId).put("appId", appId);
            HttpURLConnection c = (HttpURLConnection) new URL(servers.url() + endpoint).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "text/json");
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Reading the input stream completes the request. HttpURLConnection throws an
            // IOException here for an error status, so a failed call surfaces as an exception and
            // not as JSON.
            try (InputStream in = c.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }

        // The messages of a conversation as this peer's next sync sees them
        public JSONArray messages(String conversationId) throws Exception {
            // Queries with filterDate 0, then keeps only the rows whose conversationId matches, in
            // the order the server returned them.
            JSONArray all = call("/query", new JSONObject().put("filterDate", 0)).getJSONArray("messages"), mine = new JSONArray();
            for (int i = 0; i < all.length(); i++)
                if (all.getJSONObject(i).getString("conversationId").equals(conversationId))
                    mine.put(all.getJSONObject(i));
            return mine;
        }
    }
}
