// Stand-in for Google Cloud Messaging (no push service can be had here): register() hands out a
// registration token made on this device; pushes reach the app as the RECEIVE broadcast.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    static GoogleCloudMessaging instance = null;
    String token = null;

    public static GoogleCloudMessaging getInstance(Context ctx) {
        if (instance == null)
            instance = new GoogleCloudMessaging();
        return instance;
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0)
            throw new IOException("MISSING_SENDER");
        if (token == null)
            token = "gcm-" + UUID.randomUUID();
        return token;
    }
}
