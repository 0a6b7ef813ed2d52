/*
 * Collects an email address, checks it with EmailUtils, and asks the shared Database to register
 * this device under that address. The form and a centred "Please wait..." label are built in code.
 * The keyboard's GO action calls registerUser, which hides the form and shows the label. Outcomes
 * arrive as notifications: failure restores the form, completion moves to
 * WaitingVerificationActivity, and "AppVerified" goes to Dashboard. registerStarted stops a second
 * submission while one is being handled.
 */
package com.pelvora.Chatterly.UI.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.pelvora.Chatterly.Database.ChatterlyApplication;
import com.pelvora.Chatterly.Database.Database;
import com.pelvora.Chatterly.Database.NotificationCenter;
import com.pelvora.Chatterly.R;
import com.pelvora.Chatterly.UI.Views.WallpaperView;
import com.pelvora.Chatterly.Utils.EmailUtils;

//The welcome screen where the user registers with an email address
public class WelcomeActivity extends Activity implements NotificationCenter.NotificationDelegate {

    /**
     * Holds the title, subtitle, field and note; it is hidden while a registration is pending, and
     * onPause reads its visibility to tell whether one is.
     */
    RelativeLayout container = null;
    EditText emailField = null;
    TextView loadingLbl = null;

    //Whether or not the user has submitted an email address
    boolean registerStarted = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Large and xlarge size buckets count as tablets, which only enlarges the title from 28 to
        // 62.
        boolean isTablet = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;


        //The main view
        RelativeLayout layout = new RelativeLayout(this);
        this.setContentView(layout);

        WallpaperView backgroundView = new WallpaperView(this);
        backgroundView.setBlurLevel(1.0f);

        RelativeLayout.LayoutParams bvParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        bvParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        bvParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layout.addView(backgroundView, bvParams);


        //The container of the Views
        container = new RelativeLayout(this);

        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        containerParams.addRule(RelativeLayout.CENTER_VERTICAL);
        containerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layout.addView(container, containerParams);




        //The title
        TextView titleLbl = new TextView(this);
        titleLbl.setId(10);

        titleLbl.setText("Welcome to Chatterly");
        titleLbl.setTextColor(0xFFFFFFFF);
        titleLbl.setShadowLayer(0, 0, -1, 0xFF000000);
        titleLbl.setTextSize(isTablet ? 62 : 28);
        titleLbl.setPadding(0, 10, 0, 5);
        titleLbl.setGravity(Gravity.CENTER);

        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        titleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        container.addView(titleLbl, titleParams);




        //Label
        TextView lbl = new TextView(this);
        lbl.setId(11);

        lbl.setText("Simple and secure messaging");
        lbl.setTextColor(0xFF888888);
        lbl.setShadowLayer(0, 0, -1, 0xFF000000);
        lbl.setTextSize(17);
        lbl.setPadding(0, 5, 0, 100);
        lbl.setTypeface(Typeface.DEFAULT);
        lbl.setGravity(Gravity.CENTER);

        RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.addRule(RelativeLayout.BELOW, titleLbl.getId());
        labelParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        container.addView(lbl, labelParams);


        //Email field
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Screen width in pixels minus 20, capped at 400; e.g. a 1080-wide screen gives 400, a
        // 360-wide one gives 340.
        int fieldWidth = Math.min(size.x - 20, 400);

        emailField = new EditText(this);
        emailField.setId(12);

        emailField.setText("");
        emailField.setHint("Enter email address");
        emailField.setTextColor(0xFF888888);
        emailField.setShadowLayer(0, 0, -1, 0xFF000000);
        emailField.setTextSize(17);
        emailField.setPadding(0, 20, 0, 20);
        emailField.setTypeface(Typeface.DEFAULT);
        emailField.setGravity(Gravity.CENTER);
        emailField.setBackgroundResource(R.drawable.welcome_email_background);

        // Asks for the email keyboard layout and shows a GO key instead of Enter.
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailField.setImeOptions(EditorInfo.IME_ACTION_GO);

        // Any editor action submits; the flag makes repeat triggers do nothing until a failure or
        // a resume clears it, and returning true consumes the action.
        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (!registerStarted) {
                    registerStarted = true;
                    registerUser(emailField.getText().toString());
                }

                return true;
            }
        });


        // Fixed width from fieldWidth, centred below the subtitle.
        RelativeLayout.LayoutParams emailParams = new RelativeLayout.LayoutParams(fieldWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        emailParams.addRule(RelativeLayout.BELOW, lbl.getId());
        emailParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        container.addView(emailField, emailParams);



        //Last label
        TextView lastLbl = new TextView(this);
        lastLbl.setId(13);

        lastLbl.setText("To protect your privacy, your email address will not be stored.");
        lastLbl.setTextColor(0xFFCCCCCC);
        lastLbl.setShadowLayer(0, 0, -1, 0xFF000000);
        lastLbl.setTextSize(17);
        lastLbl.setPadding(0, 120, 0, 2);
        lastLbl.setTypeface(Typeface.DEFAULT);
        lastLbl.setGravity(Gravity.CENTER);

        RelativeLayout.LayoutParams lastLabelParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lastLabelParams.addRule(RelativeLayout.BELOW, emailField.getId());
        lastLabelParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        container.addView(lastLbl, lastLabelParams);



        //Loading label
        loadingLbl = new TextView(this);
        // Added to the root layout and centred on screen, so it takes the form's place while the
        // form is hidden.
        loadingLbl.setId(13);

        loadingLbl.setText("Please wait...");
        loadingLbl.setTextColor(0xFFCCCCCC);
        loadingLbl.setShadowLayer(0, 0, -1, 0xFF000000);
        loadingLbl.setTextSize(17);
        loadingLbl.setPadding(0, 0, 0, 0);
        loadingLbl.setTypeface(Typeface.DEFAULT);
        loadingLbl.setGravity(Gravity.CENTER);
        loadingLbl.setVisibility(View.GONE);

        RelativeLayout.LayoutParams loadingLblParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        loadingLblParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(loadingLbl, loadingLblParams);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The activity listens while resumed, and through a pause while a registration is
        // outstanding; listeners kept through that pause are replaced, not doubled.
        NotificationCenter.unregister(this);
        NotificationCenter.register("RegisterAppFailed", this);
        NotificationCenter.register("RegisterAppComplete", this);
        NotificationCenter.register("AppVerified", this);

        //Google analytics
        ChatterlyApplication.getTracker(this).setScreenName("Welcome");
        ChatterlyApplication.getTracker(this).send(new HitBuilders.AppViewBuilder().build());

        // Each resume makes the field submittable again.
        registerStarted = false;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The form is visible only when no registration is pending, so listeners are dropped then;
        // while pending they stay so the result can still arrive.
        if (container.getVisibility() == View.VISIBLE)
            NotificationCenter.unregister(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Removes any listeners kept through a pause once the activity is gone.
        NotificationCenter.unregister(this);
    }

    /**
     * Callers set registerStarted first; an invalid address clears it again so the user can retry.
     */
    void registerUser(String email)
    {
        //Check for valid email
        if (!EmailUtils.verifyEmail(email))
        {
            Toast.makeText(this, "Please enter a valid email.", Toast.LENGTH_SHORT).show();
            //Let the user correct the address and try again
            registerStarted = false;
            return;
        }

        //Do the register
        emailField.setFocusable(false);
        container.setVisibility(View.GONE);
        loadingLbl.setVisibility(View.VISIBLE);

        //Call the db to do code for registering
        Database.sharedInstance(this).registerUser(Database.sharedInstance(this).getDeviceName(), email);
    }

    @Override
    public void notified(String event, Object extras) {
        // Registration failed: show the form again, re-enable the field and allow another
        // submission.
        if (event.equals("RegisterAppFailed"))
        {
            emailField.setFocusable(true);
            emailField.setFocusableInTouchMode(true);
            container.setVisibility(View.VISIBLE);
            loadingLbl.setVisibility(View.GONE);

            registerStarted = false;

            return;
        }
        // Registration accepted: move to the waiting screen and finish this one.
        if (event.equals("RegisterAppComplete"))
        {
            Intent i = new Intent(this, WaitingVerificationActivity.class);
            startActivity(i);
            finish();

            return;
        }
        // Already verified: go straight to Dashboard.
        if (event.equals("AppVerified"))
        {
            Intent i = new Intent(this, Dashboard.class);
            startActivity(i);
            finish();

            return;
        }
    }
}
