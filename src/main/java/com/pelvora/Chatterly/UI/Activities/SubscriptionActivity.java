/*
 * Shows how much subscription time is left and sells a one-year extension through in-app billing.
 * update fetches the account settings from the server and shows the remaining time, but if a
 * purchase token is still saved under the "spt" preference it calls spendToken with that token
 * instead. Pressing Extend binds an InAppManager once (extend) and then starts the purchase
 * (extend2). The billing screen's answer arrives in onActivityResult under request code 1001, and
 * its token is saved to "spt" before spendToken sends it to the server. Both validation callbacks
 * call update again, and the four views are switched as one group between a loading state and a
 * result state.
 */
package com.pelvora.Chatterly.UI.Activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.pelvora.Chatterly.Database.ChatterlyApplication;
import com.pelvora.Chatterly.InApp.InAppManager;
import com.pelvora.Chatterly.Network.NetworkRequest;
import com.pelvora.Chatterly.Utils.ErrorUtils;
import com.pelvora.Shared.AppTracker;

import org.json.JSONObject;

public class SubscriptionActivity extends Activity {

    /**
     * The label, time text and Extend button stay hidden until a settings request succeeds. While
     * a request or purchase is running, loadingBar shows in their place.
     */
    TextView infoLabel = null;
    TextView timeLeft = null;
    Button extendBtn = null;
    /**
     * Created lazily by extend and kept so that later presses skip binding. It is set back to null
     * when binding fails, when the purchase screen returns without RESULT_OK, and in onDestroy
     * after unbinding.
     */
    InAppManager inapp = null;
    ProgressBar loadingBar = null;

    /**
     * The views are built in code and added top to bottom in a vertical LinearLayout. update is
     * called last, after every field it touches has been assigned.
     */
    @Override protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        /* Setup UI */
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        setContentView(layout);

        infoLabel = new TextView(this);
        infoLabel.setText("Here you can view and extend your subscription. " +
                "Once your subscription runs out, you will not be able to send any messages.");
        infoLabel.setGravity(Gravity.CENTER);
        infoLabel.setPadding(10, 10, 10, 10);
        infoLabel.setVisibility(View.GONE);
        layout.addView(infoLabel);

        timeLeft = new TextView(this);
        timeLeft.setText("Fetching...");
        timeLeft.setGravity(Gravity.CENTER);
        timeLeft.setPadding(10, 10, 10, 10);
        timeLeft.setVisibility(View.GONE);
        layout.addView(timeLeft);

        extendBtn = new Button(this);
        extendBtn.setText("Extend");
        extendBtn.setVisibility(View.GONE);
        extendBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v){
                extend();
            }
        });
        layout.addView(extendBtn);

        loadingBar = new ProgressBar(this);
        loadingBar.setIndeterminate(true);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The spinner spans the full width, with 40 pixel margins above and below.
        llp.setMargins(0, 40, 0, 40);
        layout.addView(loadingBar, llp);

        /* Fetch settings */
        update();
    }

    @Override
    protected void onResume(){
        super.onResume();

        /* Report screen to analytics */
        ChatterlyApplication.getTracker(this).setScreenName("Subscription");
        // This runs on every resume, so coming back from the billing screen records another view
        // of this screen.
        ChatterlyApplication.getTracker(this).send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();

        // There is only a connection to release if extend created one. inapp is null if Extend was
        // never pressed or if binding failed.
        if(inapp != null){
            inapp.unbind();
            inapp = null;
        }
    }

    /* Fetches time left, and shows the necessary stuff */
    void update(){
        /* Update GUI */
        infoLabel.setVisibility(View.GONE);
        timeLeft.setVisibility(View.GONE);
        extendBtn.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);

        /* Get saved token, if any */
        SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(this);
        // A non-empty "spt" means billing returned a token that the server has not yet accepted.
        // It is removed only after validation succeeds or reports receipt_used. The settings fetch
        // is skipped and the token is sent again, and spendToken calls update afterwards.
        String t = pm.getString("spt", "");
        if(!t.isEmpty()){
            spendToken(t);
            return;
        }

        /* Send request */
        try {
            JSONObject dict = new JSONObject();
            // The request body is an empty JSON object, and the Delegate callbacks update the
            // existing views in place.
            NetworkRequest.send(this, "/getSettings", dict, new NetworkRequest.Delegate() {
                @Override public void success(JSONObject data) {
                    /* Update GUI */
                    infoLabel.setVisibility(View.VISIBLE);
                    timeLeft.setVisibility(View.VISIBLE);
                    extendBtn.setVisibility(View.VISIBLE);
                    loadingBar.setVisibility(View.GONE);

                    /* Check for unlimited */
                    if(data.optBoolean("unlimitedSubscription", false)){
                        extendBtn.setVisibility(View.GONE);
                        infoLabel.setVisibility(View.GONE);
                        timeLeft.setText("You have an unlimited subscription.");
                    } else {
                        /* Calculate time left */
                        long amt = data.optLong("subscriptionLeft", -1);

                        if(amt <= 0){
                            timeLeft.setText("Subscription Ended");
                        } else if (amt < 86400000) {
                            timeLeft.setText("Time Left: " + Math.round(((double)amt) / 1000.0 / 60.0 / 60.0) + " hours");
                        } else if (amt < 2678400000L) {
                            timeLeft.setText("Time Left: " + Math.round(((double)amt) / 1000.0 / 60.0 / 60.0 / 24.0) + " days");
                        } else if (amt < 31536000000L) {
                            timeLeft.setText("Time Left: " + Math.round(((double)amt) / 1000.0 / 60.0 / 60.0 / 24.0 / 30.0) + " months");
                        } else {
                            timeLeft.setText("Time Left: " + Math.round(((double)amt) / 1000.0 / 60.0 / 60.0 / 24.0 / 365.0) + " years");
                        }
                    }
                }

                @Override public void progress(int bytesSent, int totalSend, int bytesReceived, int totalReceive) { }

                // Any settings error closes the screen. The toast is raised with the finishing
                // activity as its context.
                @Override public void failed(String error, JSONObject resp) {
                    /* Error */
                    finish();
                    ErrorUtils.showToast(SubscriptionActivity.this, "Error getting info", error);
                }
            });
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /* Prompt user for extension */
    void extend(){
        /* Update GUI */
        infoLabel.setVisibility(View.GONE);
        timeLeft.setVisibility(View.GONE);
        extendBtn.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);

        /* Create InAppManager if necessary */
        if(inapp == null){
            inapp = new InAppManager(this);
            // Binding completes through the listener. extend2 runs only from success, so on this
            // path it always finds inapp set.
            inapp.bind(new InAppManager.GenericListener() {
                @Override public void success() {
                    extend2();
                }
                @Override public void fail() {
                    infoLabel.setVisibility(View.VISIBLE);
                    timeLeft.setVisibility(View.VISIBLE);
                    extendBtn.setVisibility(View.VISIBLE);
                    loadingBar.setVisibility(View.GONE);
                    // Clearing inapp makes the next Extend press create and bind a new manager.
                    inapp = null;
                    Toast.makeText(SubscriptionActivity.this, "Error doing the purchase", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            extend2();
        }
    }

    /* Extend, after inapp is bound */
    void extend2(){
        /* Start purchase intent */
        int res = inapp.startPurchaseIntentForResult(this, "subscription_extend_1year", 1001);
        // A result of 2 restores the content views with a toast. A result of 1 is handled as a
        // purchase already made. Any other value leaves the spinner up until onActivityResult
        // delivers the billing screen's answer.
        if(res == 2){
            infoLabel.setVisibility(View.VISIBLE);
            timeLeft.setVisibility(View.VISIBLE);
            extendBtn.setVisibility(View.VISIBLE);
            loadingBar.setVisibility(View.GONE);
            Toast.makeText(this, "Unable to purchase", Toast.LENGTH_SHORT).show();
        } else if(res == 1){
            /* We have the purchase, but need to resend it to Google in case it was a failure the first time */
            for(InAppManager.Purchase p : inapp.getUncomsumedPurchases(this)){
                if(p.productId.equals("subscription_extend_1year")){
                    spendToken(p.token);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Other request codes fall through with no action.
        if(requestCode == 1001){
            // The purchase was cancelled or failed. The content is restored, and inapp is dropped
            // so that the next press binds again.
            if(resultCode != Activity.RESULT_OK){
                /* Show UI */
                infoLabel.setVisibility(View.VISIBLE);
                timeLeft.setVisibility(View.VISIBLE);
                extendBtn.setVisibility(View.VISIBLE);
                loadingBar.setVisibility(View.GONE);

                /* Reset inapp */
                inapp = null;
            } else {
                /* Get purchase data */
                String purchase = data.getStringExtra("INAPP_PURCHASE_DATA");
                String token;

                /* Check purchased properly */
                try {
                    JSONObject pdata = new JSONObject(purchase);
                    token = pdata.getString("purchaseToken");
                    if (token == null || token.isEmpty()) {
                        Toast.makeText(SubscriptionActivity.this, "There was a problem processing your request!", Toast.LENGTH_SHORT).show();
                    } else {
                        /* Save token in case of error */
                        SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(this);
                        SharedPreferences.Editor e = pm.edit();
                        // The token is stored before spending, so if validation never completes,
                        // the next update sends it again.
                        e.putString("spt", token);
                        e.apply();

                        /* Spend token */
                        spendToken(token);
                    }
                } catch (Exception e){
                    e.printStackTrace();
                    Toast.makeText(SubscriptionActivity.this, "There was a problem processing your request!", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /* Verifies a receipt, then updates the UI */
    void spendToken(String token){
        /* Update GUI */
        infoLabel.setVisibility(View.GONE);
        timeLeft.setVisibility(View.GONE);
        extendBtn.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);

        /* Consume on Google side (not bound yet when resuming a saved token) */
        if(inapp != null)
            inapp.consume(this, token);

        /* Verify receipt */
        try {
            JSONObject dict = new JSONObject();
            // The server receives the token under "receipt", tagged with source "google-play".
            dict.put("receipt", token);
            dict.put("source", "google-play");
            NetworkRequest.send(this, "/validateSubscription", dict, new NetworkRequest.Delegate() {
                @Override public void success(JSONObject data) {
                    /* Purge token */
                    SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(SubscriptionActivity.this);
                    SharedPreferences.Editor e = pm.edit();
                    // The key is removed before update runs, so that update fetches settings
                    // instead of sending the same token again.
                    e.remove("spt");
                    e.apply();

                    /* Refresh info */
                    update();

                    /* Report sale */
                    AppTracker.sharedInstance(SubscriptionActivity.this).notifyInAppSale("subscription_extend_1year", "Chatterly - Extend Subscription 1 year");
                }

                @Override public void progress(int bytesSent, int totalSend, int bytesReceived, int totalReceive) { }

                @Override public void failed(String error, JSONObject resp) {
                    /* Update UI */
                    update();

                    /* Check for fatal errors */
                    if(error.equals("receipt_used")){
                        /* Receipt is unusable, go ahead and purge from user's device in case user tries buying again */
                        SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(SubscriptionActivity.this);
                        SharedPreferences.Editor e = pm.edit();
                        e.remove("spt");
                        e.apply();
                    }

                    /* Show error */
                    ErrorUtils.showToast(SubscriptionActivity.this, "Error validating subscription", error);
                }
            });
        } catch (Exception e){
            // An exception here leaves the spinner showing and the content hidden.
            e.printStackTrace();
        }
    }
}
