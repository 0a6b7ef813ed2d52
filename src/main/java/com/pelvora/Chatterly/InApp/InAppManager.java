package com.pelvora.Chatterly.InApp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Service client class for in-app billing.
 */
public class InAppManager implements ServiceConnection {

    //Response codes for "starting an in-app purchase" method.
    public static final int
            BUY_OK = 0,         //new purchase successful
            BUY_PURCHASED = 1,  //user already own given in-app item(s)
            BUY_FAILED = 2;     //failed to launch in-app purchase intent

    //Semi-listener
    public static interface GenericListener {
        public abstract void success();
        public abstract void fail();
    }

    //Active in-app billing service or null if not bound.
    IInAppBillingService service = null;

    //Context used to bind to/unbind from service.
    Context ctx = null;

    //Listener to call when bind is complete
    GenericListener bindListener = null;

    /**
     * Initializes the in-app manager. You must call bind() before it can be used!
     */
    public InAppManager(Context c) {
        // The constructor does not bind. service stays null until onServiceConnected(), and the
        // billing methods use it directly.
        ctx = c;
    }

    /**
     * Binds to the in-app billing service.
     */
    public void bind(GenericListener listener) {
        this.bindListener = listener;
        Intent i = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the intent explicit. Android 5.0 and later reject implicit
        // intents passed to bindService().
        i.setPackage("com.android.vending");
        ctx.bindService(i, this, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds and stops the in-app billing service.
     */
    public void unbind() {
        ctx.unbindService(this);
    }

    @Override
    public void onServiceConnected(ComponentName compname, IBinder iBinder) {
        service = IInAppBillingService.Stub.asInterface(iBinder);
        // success() runs on every connection, including a reconnect after onServiceDisconnected().
        if (bindListener != null) bindListener.success();
    }

    @Override
    public void onServiceDisconnected(ComponentName compname) {
        // Until a reconnect, startPurchaseIntentForResult returns BUY_FAILED and
        // getUncomsumedPurchases returns null.
        service = null;
    }

    /**
     * Starts the process of purchasing a given product. The requestCode
     * parameter can be used to catch the intent in your onActivityResult() callback. The function
     * may block while speaking with Play Store.
     *
     * Returns one of the BUY_* constants.
     */
    public int startPurchaseIntentForResult(Activity act, String productId, int requestCode) {

        //Put parameters into bundle
        Bundle buyIntentBundle;
        try {
            // 3 is the billing API version and "inapp" is the item type, both passed on every call
            // here. An empty developer payload is sent.
            buyIntentBundle = service.getBuyIntent(3, act.getPackageName(), productId, "inapp", "");

            //Extract response code
            if (buyIntentBundle.getInt("RESPONSE_CODE") == 0) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // BUY_OK only means the flow was launched. The outcome arrives in act's
                // onActivityResult() with requestCode.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return BUY_OK;
            }
            else if (buyIntentBundle.getInt("RESPONSE_CODE") == 7) { //already owned
                return BUY_PURCHASED;
            }
            else return BUY_FAILED;

        } catch (Exception e) {
            e.printStackTrace();
            return BUY_FAILED;
        }
    }

    /**
     * Obtains a list of all in-app purchased items that have not been consumed. Returns a
     * list of Purchase objects. The function may block while the service is queried:
     */
    public List<Purchase> getUncomsumedPurchases(Context ctx) {
        try {
            ArrayList<Purchase> list = new ArrayList<Purchase>();
            Bundle bundle = service.getPurchases(3, ctx.getPackageName(), "inapp", null);
            ArrayList<String> datas = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            for (String data : datas) {
                JSONObject json = new JSONObject(data);
                Purchase purchase = new Purchase();
                // optString turns a missing field into an empty string.
                purchase.productId = json.optString("productId");
                purchase.token = json.optString("purchaseToken");
                purchase.developerPayload = json.optString("developerPayload");
                list.add(purchase);
            }
            return list;
        }
        catch (Exception e) {
            e.printStackTrace();
            // Any error returns null rather than an empty list, so callers must check for null.
            return null;
        }
    }

    /**
     * Consumes a purchase so the product can be bought again. Only RemoteException is caught, and
     * it is only logged.
     */
    public void consume(Context ctx, String purchaseToken) {
        try {
            service.consumePurchase(3, ctx.getPackageName(), purchaseToken);
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    //Represents a purchase.
    public static class Purchase {
        public String productId = "";
        public String token = "";
        public String developerPayload = "";
    }
}
