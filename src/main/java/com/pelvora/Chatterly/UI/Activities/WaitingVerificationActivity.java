/*
 * Shows a screen saying a confirmation email was sent, and keeps asking the shared Database to
 * sync until an "AppVerified" notification arrives, then opens Dashboard. onCreate builds every
 * view in code, but first jumps straight to Dashboard if the database already reports the app as
 * verified. onResume registers for three events and starts a Timer that posts a sync onto the UI
 * thread every 15 seconds. onPause undoes both. Sync start and finish events swap a "Wrong email?"
 * button for a spinning loading area at the bottom of the screen, and tapping the button returns
 * to WelcomeActivity.
 */
package com.pelvora.Chatterly.UI.Activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.pelvora.Chatterly.Database.ChatterlyApplication;
import com.pelvora.Chatterly.Database.Database;
import com.pelvora.Chatterly.Database.NotificationCenter;
import com.pelvora.Chatterly.R;
import com.pelvora.Chatterly.UI.Drawables.SearchViewDrawable;
import com.pelvora.Chatterly.UI.Views.WallpaperView;

import java.util.Timer;
import java.util.TimerTask;

//Activity shown when the user needs to verify their email
public class WaitingVerificationActivity extends Activity implements View.OnClickListener, NotificationCenter.NotificationDelegate {

    /**
     * Created in onResume and cancelled and cleared in onPause, so it is non-null only while the
     * activity is resumed; onPause depends on onResume having run before it.
     */
    Timer syncTimer = null;

    /**
     * Kept as fields so notified can toggle them; the button and loadingArea sit in the same
     * bottom-centre spot and are shown alternately.
     */
    Button wrongEmail = null;
    RelativeLayout loadingArea = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Already verified: open Dashboard and finish, returning before any view is built or any
        // sync is started.
        if (Database.sharedInstance(this).isVerified())
        {
            Intent i = new Intent(this, Dashboard.class);
            startActivity(i);
            finish();
            return;
        }

        // Treats large and xlarge screen size buckets as tablets; this only picks the title size,
        // 62 instead of 28.
        boolean isTablet = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;


        RelativeLayout layout = new RelativeLayout(this);
        this.setContentView(layout);

        // Added first so it is drawn beneath every later child of the root layout.
        WallpaperView backgroundView = new WallpaperView(this);
        backgroundView.setBlurLevel(1.0f);

        RelativeLayout.LayoutParams bvParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        bvParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        bvParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layout.addView(backgroundView, bvParams);


        //The container of the Views
        RelativeLayout container = new RelativeLayout(this);

        // Full width and vertically centred, so the title and label stacked inside it appear in
        // the middle of the screen.
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        containerParams.addRule(RelativeLayout.CENTER_VERTICAL);
        containerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layout.addView(container, containerParams);


        //The title
        TextView titleLbl = new TextView(this);
        // RelativeLayout rules such as BELOW and RIGHT_OF find siblings by id, so each view that
        // others refer to gets a fixed numeric id.
        titleLbl.setId(10);

        titleLbl.setText("Email sent");
        titleLbl.setTextColor(0xFFFFFFFF);
        titleLbl.setShadowLayer(0, 0, -1, 0xFF000000);
        titleLbl.setTextSize(isTablet ? 62 : 28);
        titleLbl.setPadding(0, 10, 0, 30);
        titleLbl.setGravity(Gravity.CENTER);

        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        titleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        container.addView(titleLbl, titleParams);




        //Label
        TextView lbl = new TextView(this);
        lbl.setId(11);

        // The address is read once here; the text is not refreshed if the database value changes
        // later.
        lbl.setText("A confirmation email has been sent to " + Database.sharedInstance(this).getVerifyingEmail() + "\n\nPlease click the link in the email to verify your address and start using Chatterly.");
        lbl.setTextColor(0xFFCCCCCC);
        lbl.setShadowLayer(0, 0, -1, 0xFF000000);
        lbl.setTextSize(17);
        lbl.setPadding(20, 30, 20, 100);
        lbl.setTypeface(Typeface.DEFAULT);
        lbl.setGravity(Gravity.CENTER);

        RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.addRule(RelativeLayout.BELOW, titleLbl.getId());
        labelParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        container.addView(lbl, labelParams);



        //Wrong email link
        wrongEmail = new Button(this);
        wrongEmail.setId(12);

        wrongEmail.setText("Wrong email?");
        wrongEmail.setTextColor(0xFF88BBFF);
        wrongEmail.setShadowLayer(0, 0, -1, 0xFF000000);
        wrongEmail.setTextSize(17);
        wrongEmail.setPadding(20, 30, 20, 30);
        wrongEmail.setTypeface(Typeface.DEFAULT);
        wrongEmail.setGravity(Gravity.CENTER);
        wrongEmail.setBackgroundColor(0);
        wrongEmail.setOnClickListener(this);
        // Starts from the database's current sync flag, because a sync may already be running and
        // its start event fires before this activity registers in onResume.
        wrongEmail.setVisibility(Database.sharedInstance(this).isSynchronizing() ? View.GONE : View.VISIBLE);

        RelativeLayout.LayoutParams wrongEmailParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        wrongEmailParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        wrongEmailParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Added to the root layout rather than the container, so ALIGN_PARENT_BOTTOM puts it at
        // the bottom of the screen.
        layout.addView(wrongEmail, wrongEmailParams);




        //Loading icon
        loadingArea = new RelativeLayout(this);
        loadingArea.setId(13);

        loadingArea.setBackground(new SearchViewDrawable());
        // Always the opposite of the button's visibility, so exactly one of the two shows.
        loadingArea.setVisibility(Database.sharedInstance(this).isSynchronizing() ? View.VISIBLE : View.GONE);

        RelativeLayout.LayoutParams loadingAreaParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        loadingAreaParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        loadingAreaParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        loadingAreaParams.setMargins(20, 30, 20, 30);
        layout.addView(loadingArea, loadingAreaParams);


        ImageView loadingView = new ImageView(this);
        loadingView.setId(14);

        loadingView.setImageResource(R.drawable.refresh_icon);
        loadingView.setScaleType(ImageView.ScaleType.CENTER);
        loadingView.setPadding(10, 10, 10, 10);

        RelativeLayout.LayoutParams loadingViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        loadingViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        loadingViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
        loadingArea.addView(loadingView, loadingViewParams);



        // Pivots at half the icon's own width and height, so it spins about its centre, one full
        // turn per 1200 ms, linear and repeating forever.
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        rotate.setDuration(1200);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setRepeatMode(Animation.RESTART);
        rotate.setRepeatCount(Animation.INFINITE);

        loadingView.startAnimation(rotate);



        TextView loadingTextView = new TextView(this);
        loadingTextView.setId(15);

        loadingTextView.setText("Loading...");
        loadingTextView.setTextAppearance(this, android.R.style.TextAppearance_Small);
        loadingTextView.setTextColor(0xFFFFFFFF);
        loadingTextView.setShadowLayer(2, 0, 1, 0xFF000000);
        loadingTextView.setPadding(20, 0, 20, 0);

        RelativeLayout.LayoutParams loadingTextViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Places the text to the right of the icon, using the icon's id 14 within loadingArea.
        loadingTextViewParams.addRule(RelativeLayout.RIGHT_OF, loadingView.getId());
        loadingTextViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
        loadingArea.addView(loadingTextView, loadingTextViewParams);


        //Sync database
        Database.sharedInstance(this).sync();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Listening only while resumed, so events sent while paused do not reach this screen.
        NotificationCenter.register("AppVerified", this);
        NotificationCenter.register("DatabaseSyncStarted", this);
        NotificationCenter.register("DatabaseSyncFinished", this);

        //Start sync timer
        syncTimer = new Timer();
        // TimerTask.run executes on the Timer's own background thread; runOnUiThread moves each
        // sync onto the main thread. The first run has no delay, then one every 15000 ms.
        syncTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                WaitingVerificationActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Uses the outer activity as the context, since this refers to the
                        // Runnable here.
                        Database.sharedInstance(WaitingVerificationActivity.this).sync();
                    }
                });
            }
        }, 0, 15000);

        //Google analytics
        ChatterlyApplication.getTracker(this).setScreenName("Waiting Verification");
        ChatterlyApplication.getTracker(this).send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Stops events and timed syncs while paused. A cancelled Timer cannot be scheduled again,
        // which is why onResume always builds a new one.
        NotificationCenter.unregister(this);

        syncTimer.cancel();
        syncTimer = null;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        NotificationCenter.unregister(this);
    }

    @Override
    public void onClick(View v) {
        // Back to the email entry screen; finish removes this screen so Back does not return to
        // it.
        Intent i = new Intent(this, WelcomeActivity.class);
        startActivity(i);
        finish();
    }

    @Override
    public void notified(String event, Object extras) {
        // Verification arrived: go to Dashboard and finish so Back cannot return here.
        if (event.equals("AppVerified"))
        {
            Intent i = new Intent(this, Dashboard.class);
            startActivity(i);
            finish();

            return;
        }

        // A sync is running: the button is hidden and the spinner shown until the finish event.
        if (event.equals("DatabaseSyncStarted"))
        {
            wrongEmail.setVisibility(View.GONE);
            loadingArea.setVisibility(View.VISIBLE);

            return;
        }

        // Sync over: button back, spinner hidden.
        if (event.equals("DatabaseSyncFinished"))
        {
            wrongEmail.setVisibility(View.VISIBLE);
            loadingArea.setVisibility(View.GONE);

            return;
        }
    }
}
