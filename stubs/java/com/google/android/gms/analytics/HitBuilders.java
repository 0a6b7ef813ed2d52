// Stand-in for Google Analytics' HitBuilders: each builder makes the map of one hit.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class AppViewBuilder {
        public Map<String, String> build() {
            Map<String, String> m = new HashMap<>();
            // Keys here are plain names, while Google Analytics' builders use parameter keys such
            // as &t and &ec.
            m.put("type", "screenview");
            return m;
        }
    }

    public static class EventBuilder {
        Map<String, String> m = new HashMap<>();

        public EventBuilder() {
            m.put("type", "event");
        }

        public EventBuilder setCategory(String c) {
            m.put("category", c);
            return this;
        }

        public EventBuilder setAction(String a) {
            m.put("action", a);
            return this;
        }

        public EventBuilder setLabel(String l) {
            m.put("label", l);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(m);
        }
    }
}
