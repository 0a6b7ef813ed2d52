package com.pelvora.Chatterly.Network;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.pelvora.Chatterly.Database.Database;

/**
 * Receives push messages. A push only says that something changed, so the database syncs.
 */
public class PushReceiver extends WakefulBroadcastReceiver {

    /**
     * Can this device receive pushes?
     */
    public static boolean checkPlayServices(Activity act) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(act) == ConnectionResult.SUCCESS;
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        Database.sharedInstance(ctx).requestSync();
    }
}
