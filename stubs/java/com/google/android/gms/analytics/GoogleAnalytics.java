// Stand-in for Google Analytics (not served by any registry reachable here): it hands out
// trackers that keep their hits in memory and send nothing anywhere.
package com.google.android.gms.analytics;

import android.app.Application;
import android.content.Context;

public class GoogleAnalytics {

    static GoogleAnalytics instance = null;

    public static GoogleAnalytics getInstance(Context ctx) {
        if (instance == null)
            instance = new GoogleAnalytics();
        return instance;
    }

    public void enableAutoActivityReports(Application app) {
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }
}
