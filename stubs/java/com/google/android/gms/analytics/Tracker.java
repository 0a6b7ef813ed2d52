// Stand-in for Google Analytics' Tracker: each hit is kept in memory, tagged with the screen name.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    String screenName = null;
    final List<Map<String, String>> hits = new ArrayList<>();

    public void setScreenName(String name) {
        screenName = name;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> h = new HashMap<>(hit);
        h.put("screenName", screenName);
        hits.add(h);
    }
}
