/*
 * Reports install, update and in-app purchase events to a tracker server as GET requests, and
 * shows at most one server-supplied promotion dialog per ads response. sharedInstance must be
 * called before anything else, because every other method reads the static context it stores.
 * updateSales compares the last reported version code saved in the "prefs" file, sends a type 1 or
 * type 2 event, then requests ads.json. AsyncHttpRequest reads each response on a background
 * thread and hands it back through onAsyncRequestCompleted, which filters the ads and calls runAd.
 * The same "prefs" file also holds the per-ad hide flags that runAd writes.
 */
package com.pelvora.Shared;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Singleton to track app installs, purchases, and to get offers for users.
 */
public class AppTracker
{
    /** Shared instance creation function
     * 
     * @param c Android context
     * @return The shared instance */
    static Context context = null;
    /**
     * Created lazily by sharedInstance and never reset, so every caller shares hasUpdatedSales and
     * the request fields.
     */
    static AppTracker _appTracker = null;
    /**
     * Returns the base URL from ServerSettings "trackerURL", or the built-in default when that
     * lookup gives null.
     */
    static String host()
    {
        String s = ServerSettings.getString("trackerURL");
        return s != null ? s : "http://sales-tracker.example";
    }

    public static AppTracker sharedInstance(Context c)
    {
        // The context is replaced on every call, even when the instance already exists, so dialogs
        // and preferences use the most recently passed context.
        context = c;
        if(_appTracker == null) _appTracker = new AppTracker();
        return _appTracker;
    }
    
    // Updating sales
    AsyncHttpRequest salesUpdater = null, adUpdater = null;
    /**
     * Holds in-app sale requests after they are started.
     */
    ArrayList<AsyncHttpRequest> requests = new ArrayList<AsyncHttpRequest>();
    /**
     * Set before any network work, so a failure inside the try still prevents a second run on this
     * instance.
     */
    boolean hasUpdatedSales = false;
    public void updateSales()
    {
        // Only update once
        if(hasUpdatedSales) return;
        hasUpdatedSales = true;

        try
        {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            
            // See if installed or updated
            SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            // -1 means no version has ever been reported, which is treated as a fresh install.
            int lastVersion = prefs.getInt("lastReportedVersion", -1);
            int thisVersion = info.versionCode;

            // Example: stored 5 and current versionCode 6 sends type=2. Stored 6 and current 6
            // sends no sale event, but ads are still requested.
            if(lastVersion == -1)
            {
                // New install!
                URL url = new URL
                        (
                                host() + "/sale?type=1&bundle=" +
                                        URLEncoder.encode(info.applicationInfo.packageName, "UTF-8") +
                                        "&name=" +
                                        URLEncoder.encode(info.applicationInfo.loadLabel(context.getPackageManager()).toString(), "UTF-8") +
                                        "&version=" +
                                        URLEncoder.encode(info.versionName, "UTF-8") +
                                        "&osType=Android&osVersion=" +
                                        URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8") +
                                        "&deviceName=" +
                                        URLEncoder.encode(Build.MODEL, "UTF-8")
                        );

                // No handler is set, so onPostExecute discards the sale response.
                salesUpdater = new AsyncHttpRequest();
                salesUpdater.execute(url);

                // Save version
                SharedPreferences.Editor e = prefs.edit();
                // The version is saved right after the request starts, not after it succeeds, so a
                // failed report is not retried later.
                e.putInt("lastReportedVersion", thisVersion);
                e.apply();
            }
            else if(lastVersion != thisVersion)
            {
                // Just updated app
                URL url = new URL
                        (
                                host() + "/sale?type=2&bundle=" +
                                        URLEncoder.encode(info.applicationInfo.packageName, "UTF-8") +
                                        "&name=" +
                                        URLEncoder.encode(info.applicationInfo.loadLabel(context.getPackageManager()).toString(), "UTF-8") +
                                        "&version=" +
                                        URLEncoder.encode(info.versionName, "UTF-8") +
                                        "&osType=Android&osVersion=" +
                                        URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8") +
                                        "&deviceName=" +
                                        URLEncoder.encode(Build.MODEL, "UTF-8")
                        );

                salesUpdater = new AsyncHttpRequest();
                salesUpdater.execute(url);

                // Save version
                SharedPreferences.Editor e = prefs.edit();
                e.putInt("lastReportedVersion", thisVersion);
                e.apply();
            }
            
            // Update ads
            URL url = new URL(host() + "/ads.json");
            adUpdater = new AsyncHttpRequest();
            // The handler routes the result back here. onAsyncRequestCompleted recognises the ad
            // response by comparing identity with adUpdater.
            adUpdater.handler = this;
            adUpdater.execute(url);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /** Called when an in app purchase is made
     * 
     * @param id Product id
     * @param name Product name */
    public void notifyInAppSale(String id, String name)
    {
        try
        {
            // Type 3 carries the product id in the bundle parameter and sends no version.
            URL url = new URL
                       (
                               host() + "/sale?type=3&bundle=" +
                                       URLEncoder.encode(id, "UTF-8") +
                                       "&name=" +
                                       URLEncoder.encode(name, "UTF-8") +
                                       "&osType=Android&osVersion=" +
                                       URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8") +
                                       "&deviceName=" +
                                       URLEncoder.encode(Build.MODEL, "UTF-8"));
            AsyncHttpRequest req = new AsyncHttpRequest();
            // Although the handler is set, the callback only acts on adUpdater, so this response
            // is ignored.
            req.handler = this;
            req.execute(url);
            
            requests.add(req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // Async request callback
    public void onAsyncRequestCompleted(AsyncHttpRequest req, String data)
    {
        try
        {
            // Responses from salesUpdater or purchase requests fall through without effect.
            if(req == adUpdater)
            {
                // The body must be a JSON array. Any other top-level value fails the cast, and the
                // catch below drops the whole response.
                JSONArray ads = (JSONArray)new JSONTokener(data).nextValue();

                // Get preferences
                SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);

                // Get this app's package name
                String packageName = context.getApplicationInfo().packageName;
                String osType = "Android";

                // Loop ads
                for(int i = 0; i < ads.length(); i++)
                {
                    JSONObject ad = ads.getJSONObject(i);
                    
                    // Check if it's for android
                    boolean containsAndroid = false;
                    // A missing "osTypes" or "runOn" array throws a JSONException, which ends the
                    // loop for all remaining ads, not just this one.
                    JSONArray osTypes = ad.getJSONArray("osTypes");
                    for(int x = 0; x < osTypes.length(); x++)
                    {
                        // The platform match ignores case, so "android" or "ANDROID" in the list
                        // both qualify.
                        if(osType.equalsIgnoreCase(osTypes.getString(x)))
                            containsAndroid = true;
                    }

                    if(!containsAndroid) continue;
                    
                    // Check if it's the right app
                    boolean correctApp = false;
                    JSONArray runOn = ad.getJSONArray("runOn");
                    for(int x = 0; x < runOn.length(); x++)
                    {
                        // The package name must match exactly, including case.
                        if(packageName.equals(runOn.getString(x)))
                            correctApp = true;
                    }

                    if(!correctApp) continue;
                    
                    // Make sure the user hasn't hidden it before
                    String adId = "ad_" + ad.getString("id");
                    if(prefs.getBoolean(adId, false)) continue;
                    
                    // It passed, run this ad
                    String title = ad.getString("title");
                    String msg = ad.getString("message");
                    String url = ad.getString("url");
                    
                    runAd(adId, title, msg, url);
                    // Returns after the first ad that passes every check, so one response shows at
                    // most one dialog.
                    return;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    // Show an ad
    void runAd(final String id, String title, String message, final String url)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        // Sets the hide flag without opening anything.
        builder.setNegativeButton("Don't show again", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor e = prefs.edit();
                e.putBoolean(id, true);
                e.apply();
            }
        });

        // A null listener just dismisses the dialog, so the ad can appear again on a later
        // updateSales run.
        builder.setNeutralButton("Later", null);
        // Sets the hide flag before opening the URL, so the ad is not offered again after it has
        // been viewed.
        builder.setPositiveButton("Show me", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // Don't show again
                SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor e = prefs.edit();
                e.putBoolean(id, true);
                e.apply();

                // Show URL
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(i);
            }
        });

        builder.show();
    }

    /** This class handles asynchronous HTTP(s) requests in a background thread. */
    public static class AsyncHttpRequest extends AsyncTask<URL, Integer, String> 
    {
        /**
         * Stays null for sales updates, so only requests with a handler report back.
         */
        AppTracker handler = null;
        
        protected String doInBackground(URL... urls) 
        {
            String response = null;
            // Exactly one URL is handled. Any other count returns null.
            if(urls.length == 1)
            {
                URL feed = urls[0];
                InputStreamReader in;
                try
                {
                    in = new InputStreamReader(feed.openStream());
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    // A failure to open returns null, and onPostExecute still passes that null to
                    // the handler.
                    return response;
                }

                StringBuffer buffer = new StringBuffer();
                try
                {
                    // ttl is the running count of characters read, and it is published as progress
                    // after each chunk.
                    char[] bfr = new char[32768];
                    int ttl = 0;
                    while(true)
                    {
                        int amt = in.read(bfr);
                        // read returns -1 at end of stream. Zero is treated the same way and stops
                        // the loop.
                        if(amt <= 0) break;
                        ttl+=amt;

                        buffer.append(bfr, 0, amt);
                        publishProgress(ttl);
                    }
                }
                catch (IOException e1)
                {
                    // A read error keeps what was already buffered, so the response can be partial
                    // rather than null.
                    e1.printStackTrace();
                }

                try
                {
                    in.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                response = buffer.toString();
            }

            return response;
        }

        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            // onPostExecute runs on the main thread, which lets the callback build and show the ad
            // dialog directly.
            if(handler != null) handler.onAsyncRequestCompleted(this, result);
        }
    }

}
