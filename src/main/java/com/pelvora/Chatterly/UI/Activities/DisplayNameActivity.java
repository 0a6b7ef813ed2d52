package com.pelvora.Chatterly.UI.Activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.pelvora.Chatterly.Database.ChatterlyApplication;
import com.pelvora.Chatterly.Database.Database;
import com.pelvora.Chatterly.Network.NetworkRequest;
import com.pelvora.Chatterly.Utils.ErrorUtils;

import org.json.JSONObject;

public class DisplayNameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        setContentView(l);

        infoText = new TextView(this);
        infoText.setText("Enter your display name here. " +
                "This is what others see in notifications, and also if they don't have " +
                "you in their contacts.");
        infoText.setGravity(Gravity.CENTER);
        infoText.setPadding(10, 10, 10, 10);
        // The form stays hidden until settings arrive, so the user never edits a blank name that
        // would then be saved.
        infoText.setVisibility(View.GONE);
        l.addView(infoText);

        displayName = new EditText(this);
        displayName.setVisibility(View.GONE);
        displayName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
        l.addView(displayName);

        saveBtn = new Button(this);
        saveBtn.setText("Save");
        saveBtn.setVisibility(View.GONE);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        l.addView(saveBtn);

        loadingBar = new ProgressBar(this);
        loadingBar.setIndeterminate(true);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // These margins are in pixels and put 40 above and below the spinner.
        llp.setMargins(0, 40, 0, 40);

        l.addView(loadingBar, llp);

        // update() must run only after all four views exist, because it changes the visibility of
        // each one.
        update();
    }

    /**
     * Switches to the loading state and requests settings with an empty JSON body.
     */
    void update() {
        infoText.setVisibility(View.GONE);
        displayName.setVisibility(View.GONE);
        saveBtn.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);

        try {

            final JSONObject dict = new JSONObject();

            NetworkRequest.send(DisplayNameActivity.this, "/getSettings", dict, new NetworkRequest.Delegate() {
                @Override
                public void success(JSONObject data) {
                    infoText.setVisibility(View.VISIBLE);
                    displayName.setVisibility(View.VISIBLE);
                    saveBtn.setVisibility(View.VISIBLE);
                    loadingBar.setVisibility(View.GONE);

                    // When the response has no displayName, the device name from the local
                    // Database is shown as a starting value.
                    displayName.setText(data.optString("displayName", Database.sharedInstance(DisplayNameActivity.this).getDeviceName()));
                    // The flag defaults to true when absent and is kept only so that save() can
                    // send it back.
                    publicChatNotifications = data.optBoolean("publicChatNotifications", true);
                }

                @Override
                public void failed(String error, JSONObject data) {
                    // If the fetch fails, the screen closes instead of leaving the user on a
                    // hidden form, and a toast reports the error.
                    finish();
                    ErrorUtils.showToast(DisplayNameActivity.this, "Error getting info", error);
                }

                @Override
                public void progress(int sent, int sendTotal, int received, int receiveTotal) {

                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the form while saving, so the button cannot be pressed twice during the request.
     */
    void save() {
        infoText.setVisibility(View.GONE);
        displayName.setVisibility(View.GONE);
        saveBtn.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);

        try {

            final JSONObject dict = new JSONObject();
            // The request carries publicChatNotifications as the server last sent it, along with the name.
            dict.put("publicChatNotifications", publicChatNotifications);
            // The name is sent exactly as typed, with no trimming, and an empty name is not
            // blocked.
            dict.put("displayName", displayName.getText().toString());

            NetworkRequest.send(DisplayNameActivity.this, "/setSettings", dict, new NetworkRequest.Delegate() {
                @Override
                public void success(JSONObject data) {
                    // On success the screen just closes, and no local copy of the name is updated
                    // here.
                    DisplayNameActivity.this.finish();
                }

                @Override
                public void failed(String error, JSONObject data) {
                    // Failure brings the form back with the typed name still in it, so the user
                    // can try again.
                    infoText.setVisibility(View.VISIBLE);
                    displayName.setVisibility(View.VISIBLE);
                    saveBtn.setVisibility(View.VISIBLE);
                    loadingBar.setVisibility(View.GONE);

                    ErrorUtils.showAlert(DisplayNameActivity.this, "Error saving info", error, null);
                }

                @Override
                public void progress(int sent, int sendTotal, int received, int receiveTotal) {

                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    TextView infoText = null;
    EditText displayName = null;
    Button saveBtn = null;
    ProgressBar loadingBar = null;
    /**
     * Stays true until update() receives the server's value.
     */
    boolean publicChatNotifications = true;

    @Override
    protected void onResume() {
        super.onResume();

        // Reports a screen view every time the activity comes to the foreground, not only on first
        // creation.
        ChatterlyApplication.getTracker(this).setScreenName("Display Name");
        ChatterlyApplication.getTracker(this).send(new HitBuilders.AppViewBuilder().build());
    }
}
