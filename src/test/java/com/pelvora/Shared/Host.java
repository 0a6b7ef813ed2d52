package com.pelvora.Shared;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.pelvora.Chatterly.R;
import com.pelvora.Chatterly.UI.Views.WallpaperView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import stubs.ContactsProvider;
import stubs.MediaStoreProvider;
import stubs.Servers;

/**
 * Does what the device does for the app under Robolectric: starts the replacement servers on this
 * machine and points the app's server settings at them, runs the services the app starts (which
 * Robolectric only records), and drives the main looper while the app's work runs.
 */
public class Host {

    public static Servers servers = null;
    public static ContactsProvider contacts = null;
    static int startId = 0;
    public static final Map<Activity, ActivityController<?>> screens = new HashMap<>();

    // A new process: statics outlive the Application of an earlier run in this JVM
    static void newProcess() throws Exception {
        if (servers != null)
            servers.stop();
        servers = new Servers(0);
        screens.clear();
        if (WallpaperView.getFlickrStream() != null)
            WallpaperView.getFlickrStream().stop();
        setStatic("com.pelvora.Chatterly.UI.Views.WallpaperView", "flickrStream", null);
        setStatic("com.pelvora.Shared.FlickrWallpaperStream", "lastUpdate", 0L);
        setStatic("com.pelvora.Shared.AppTracker", "_appTracker", null);
        setStatic("com.pelvora.Chatterly.Database.Database", "_db", null);
        ServerSettings._instance = null;
        for (String[] list : new String[][] { { "com.pelvora.Chatterly.Database.NotificationCenter", "listeners" },
                { "com.pelvora.Chatterly.Network.NetworkRequest", "activeRequests" } })
            ((Collection<?>) getStatic(list[0], list[1])).clear();
        URLShortener.cache.clear();
        URLShortener.expandCache.clear();
    }

    // Call once the Application exists: the phone's contacts, media store, camera app and WiFi, and the app's sounds
    public static Servers start(Application app) throws Exception {
        for (int id : new int[] { R.raw.incoming_message, R.raw.notification_message, R.raw.outgoing_message })
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://com.pelvora.Chatterly/" + id)), new ShadowMediaPlayer.MediaInfo(150, 0));
        contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "com.android.camera.Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // the app fetches its server settings as it starts
        while (running("Server settings update thread"))
            Thread.sleep(10);
        return servers;
    }

    static Field field(String className, String name) throws Exception {
        Field f = Class.forName(className).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object getStatic(String className, String name) throws Exception {
        return field(className, name).get(null);
    }

    static void setStatic(String className, String name, Object value) throws Exception {
        field(className, name).set(null, value);
    }

    // Changes server settings, as lines of the settings file
    public static void setting(String lines) {
        ServerSettings._instance.loadSettingsFromString(lines);
    }

    // Starts each service the app asked for, as the system would
    @SuppressWarnings("unchecked")
    public static boolean runServices(Application app) throws Exception {
        boolean ran = false;
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (i.getComponent() == null || !i.getComponent().getPackageName().equals(app.getPackageName()))
                continue;
            Class<? extends Service> c = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
            Robolectric.buildService(c, i).create().get().onStartCommand(i, 0, ++startId);
            ran = true;
        }
        return ran;
    }

    // Runs an activity as the system does: one that finishes in onCreate goes no further and is destroyed
    public static <T extends Activity> T launch(Class<T> c, Intent i) {
        ActivityController<T> ac = Robolectric.buildActivity(c, i).create();
        if (ac.get().isFinishing())
            ac.destroy();
        else
            screens.put(ac.get(), ac.start().postCreate(null).resume().visible());
        return ac.get();
    }

    // Leaves a screen for the one it started, as the system does: the one left is paused, then stopped with its
    // window hidden, and destroyed once it has finished
    @SuppressWarnings("unchecked")
    public static Activity open(Activity left, Intent next) throws Exception {
        ActivityController<?> ac = screens.remove(left);
        if (ac != null)
            ac.pause();
        Activity opened = launch((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next);
        if (ac != null) {
            ac.stop();
            left.getWindow().getDecorView().setVisibility(View.INVISIBLE);
            if (left.isFinishing())
                ac.destroy();
        }
        return opened;
    }

    static boolean running(String threadName) {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.isAlive() && t.getName().equals(threadName))
                return true;
        return false;
    }

    // Runs services and the main looper until no request or background task is in flight
    public static void idle(Application app) throws Exception {
        waitFor(app, () -> false, 0);
    }

    // Runs services and the main looper until done is true (or, with no done, until idle)
    public static void waitFor(Application app, BooleanSupplier done, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + (timeoutMs > 0 ? timeoutMs : 20000);
        int quiet = 0;
        while (System.currentTimeMillis() < end) {
            boolean ran = runServices(app);
            shadowOf(Looper.getMainLooper()).idle();
            if (timeoutMs > 0 && done.getAsBoolean())
                return;
            quiet = (ran || running("Network Service") || ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0) ? 0 : quiet + 1;
            if (timeoutMs == 0 && quiet >= 3)
                return;
            Thread.sleep(20);
        }
        if (timeoutMs > 0)
            throw new AssertionError("timed out");
    }

    // The first view of the given type in a view tree
    public static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v))
            return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }
}
