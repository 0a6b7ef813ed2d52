/*
 * Shows one message as a card with a category label at top left, a relative date at top right
 * lined up with the body's right edge, and the body text below. setMessage must run before any
 * touch, because the tap and fling handlers read the stored message. A GestureDetector receives
 * every touch. A tap opens the message's conversation. A leftward fling slides and fades the card
 * out, then hides it and marks the message read. Until a flag is saved in the default shared
 * preferences, setMessage also shows a one-time hint dialog.
 */
package com.pelvora.Chatterly.UI.Views;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rockerhieu.emojicon.EmojiconHandler;
import com.pelvora.Chatterly.Database.Message;
import com.pelvora.Chatterly.R;
import com.pelvora.Chatterly.UI.Drawables.DateHeaderDrawable;
import com.pelvora.Chatterly.Utils.AlertUtils;

public class DashboardMessageView extends RelativeLayout implements GestureDetector.OnGestureListener
{
    /**
     * Built last in the constructor with this view as its listener, and fed every touch from
     * onTouchEvent.
     */
    GestureDetector detector = null;
    TextView leftTitle = null;
    TextView rightTitle = null;
    TextView text = null;
    Message message = null;

    public DashboardMessageView(Context context)
    {
        super(context);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        setBackground(new DateHeaderDrawable());

        //Set up top left title
        {
            leftTitle = new TextView(context);
            // The ids 1, 2 and 3 let RelativeLayout rules refer to siblings (BELOW and ALIGN_RIGHT
            // below), so they must stay distinct within this layout.
            leftTitle.setId(1);
            leftTitle.setTextAppearance(context, android.R.style.TextAppearance_Small);
            leftTitle.setTextColor(0x88ffffff);
            leftTitle.setShadowLayer(2, 0, 1, 0xff000000);
            leftTitle.setPadding(0, 0, 0, 3);
            leftTitle.setMaxLines(1);

            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(ALIGN_PARENT_TOP);
            lp.addRule(ALIGN_PARENT_LEFT);
            addView(leftTitle, lp);
        }

        //Setup middle text
        {
            text = new TextView(context);
            text.setId(2);
            text.setTextSize(15);
            text.setTextColor(0xEEFFFFFF);
            text.setShadowLayer(2, 0, 1, 0xff000000);
            text.setPadding(0, 3, 0, 0);
            // 200 dp turned into pixels, e.g. 400 px at density 2.0; this also sets the right edge
            // that rightTitle lines up with.
            text.setMinimumWidth((int) (200 * metrics.density));

            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(BELOW, leftTitle.getId());
            addView(text, lp);
        }

        //Setup top right title
        {
            rightTitle = new TextView(context);
            rightTitle.setId(3);
            rightTitle.setTextAppearance(context, android.R.style.TextAppearance_Small);
            rightTitle.setTextColor(0x88ffffff);
            rightTitle.setShadowLayer(2, 0, 1, 0xff000000);
            rightTitle.setPadding(0, 0, 0, 3);
            rightTitle.setMaxLines(1);
            rightTitle.setGravity(Gravity.RIGHT);

            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(ALIGN_PARENT_TOP);
            // Uses the body text's id, so the text view must exist before this block runs.
            lp.addRule(ALIGN_RIGHT, text.getId());
            addView(rightTitle, lp);
        }

        detector = new GestureDetector(getContext(), this);
    }

    public void setMessage(Message m)
    {
        message = m;

        //Get metrics for text size
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();

        //Set text.  If already unlocked, we need to add any needed emoji spans, etc.
        String txt;

        // The lock check comes first, so a locked conversation always shows "Encrypted". Masked
        // messages and those with an autodestruct value above zero get two spaces, so their
        // content never appears on the card.
        if (!m.getConversation().isUnlocked())
            txt = "Encrypted";
        else if (m.isMasked())
            txt = "  "; //Hide the text, otherwise
        else if (m.getAutodestruct() > 0)
            txt = "  "; //Hide the text for an autodestruct message
        else
            txt = m.getText();

        SpannableString spannable = new SpannableString(txt);
        // Emoji are sized to 19 dp in pixels, e.g. 38 px at density 2.0, a little larger than the
        // 15 sp body text.
        EmojiconHandler.addEmojis(getContext(), spannable, (int) (19 * metrics.density));
        text.setText(spannable);

        //Set other text fields
        rightTitle.setText(m.getRelativeDate(getContext()));
        leftTitle.setText(m.getNotificationCategoryText());

        //Display first run alert if necessary
        if (!PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("firstRun.unreadMessage", false))
        {
            // The dialog appears on every setMessage call until the flag is stored. apply updates
            // the in-memory preferences at once, so the next call already reads true even before
            // the disk write finishes.
            AlertUtils.getStringAlertDialog(getContext(), R.string.firstrun_unreadmessage_title, R.string.firstrun_unreadmessage_text).show();

            //Set firstrun
            SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
            e.putBoolean("firstRun.unreadMessage", true);
            e.apply();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The detector's result decides whether this view keeps receiving the rest of the gesture.
        return detector.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e)
    {
        // Returning true on the down event is what keeps the later events of the gesture coming,
        // so taps and flings are seen at all.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e)
    {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        //Show the conversation this is a part of
        message.getConversation().showConversation(getContext());

        // The tap is consumed once the conversation has been shown.
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        // Scrolling is not handled here.
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e)
    {

    }

    /**
     * Only clear leftward flings pass; Math.max(v, -v) is the absolute value. For example vx=-800
     * with vy=300 animates, while vx=-200 with vy=500 or any positive vx returns false.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        //Fling left
        if (velocityX > 0 || Math.max(velocityX, -velocityX) < Math.max(velocityY, -velocityY))
            return false;

        //Animate a swipe to the left
        AnimationSet anims = new AnimationSet(true);
        {
            anims.setInterpolator(new DecelerateInterpolator());
            // The set's duration and decelerating interpolator apply to both the slide and the
            // fade.
            anims.setDuration(250);

            // Slides by 1.5 times the measured width so the card fully leaves the screen, e.g. a
            // 400 px wide card moves by -600 px.
            anims.addAnimation(new TranslateAnimation(0, (int)(-getMeasuredWidth() * 1.5), 0, 0));
            anims.addAnimation(new AlphaAnimation(1.f, 0.f));
            anims.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation) { }

                @Override
                public void onAnimationRepeat(Animation animation) { }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    // A view animation does not move the real view, which would snap back when it
                    // ends, so the view is set to GONE before the message is marked read.
                    setVisibility(GONE);

                    //Mark as read
                    message.markRead(getContext());
                }
            });
        }
        startAnimation(anims);

        // The fling is consumed only when the animation has started.
        return true;
    }
}
