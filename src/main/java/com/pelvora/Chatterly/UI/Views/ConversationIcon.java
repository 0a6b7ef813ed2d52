/*
 * Builds a tile for one conversation: its preview image centered at the top, a one-line display
 * name below it, and a two-line subtitle below that. Each child gets a small numeric id so that
 * the RelativeLayout BELOW rules can stack them. Tapping the tile opens the conversation through
 * the conversation object itself, not through any listener.
 */
package com.pelvora.Chatterly.UI.Views;

import android.content.Context;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.SoundEffectConstants;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rockerhieu.emojicon.EmojiconHandler;
import com.pelvora.Chatterly.Database.Conversation;

public class ConversationIcon extends RelativeLayout {

    Conversation convo = null;
    TextView title = null;
    TextView subtitle = null;

    /**
     * Leaves convo null, so performClick must not run on a tile built this way.
     */
    public ConversationIcon(Context ctx) {
        super(ctx);
    }

    public ConversationIcon(Context context, Conversation conversation) {
        super(context);

        convo = conversation;

        setClickable(true);

        // Icon

        ImageView cimg = new ImageView(context);
        // The ids 1, 2 and 3 only need to be unique inside this layout; the title's BELOW rule
        // refers to this id and the subtitle's refers to the title's.
        cimg.setId(1);
        cimg.setImageBitmap(convo.getPreviewImage(context));

        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        addView(cimg, lp);

        // Title

        title = new TextView(context);
        title.setId(2);
        title.setText(convo.getDisplayName());
        title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        title.setTextSize(15f);
        title.setTextColor(0xFFFFFFFF);
        title.setMaxLines(1);
        title.setShadowLayer(2, 0, 1, 0xFF000000);

        LayoutParams lp1 = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp1.addRule(RelativeLayout.BELOW, cimg.getId());
        addView(title, lp1);

        // Subtitle

        String msg = null;

        // Picks the subtitle in order: an empty conversation reads "No messages"; an unlocked one
        // shows the latest message text; a locked one shows only a count, so 1 gives "1 message"
        // and 3 gives "3 messages".
        if(convo.getMessages().size() == 0)
            msg = "No messages";
        else if(convo.isUnlocked())
            msg = convo.getLatestMessage().getText();
        else if(convo.getMessages().size() == 1)
            msg = "1 message";
        else
            msg = convo.getMessages().size() + " messages";

        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();

        // The latest message text may be null, and SpannableString needs a string, so null becomes
        // an empty subtitle.
        if(msg == null)
            msg = "";
        SpannableString spannable = new SpannableString(msg);
        // Emoji images are sized to 17 dp in pixels; on a screen with density 2.0 that is (int)
        // 34.0 = 34 px.
        EmojiconHandler.addEmojis(getContext(), spannable, (int) (17.0f * metrics.density));

        subtitle = new TextView(context);
        subtitle.setId(3);
        subtitle.setText(spannable);
        subtitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        subtitle.setTextSize(13f);
        subtitle.setTextColor(0xFFCCCCCC);
        subtitle.setMaxLines(2);
        subtitle.setPadding(0, 0, 0, 5);
        subtitle.setShadowLayer(2, 0, 1, 0xFF000000);

        LayoutParams lp2 = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp2.addRule(RelativeLayout.BELOW, title.getId());
        addView(subtitle, lp2);
    }

    /**
     * Handles the click directly: it opens the conversation, plays the standard click sound and
     * reports the click as handled by returning true.
     */
    @Override
    public boolean performClick() {
        convo.showConversation(getContext());
        playSoundEffect(SoundEffectConstants.CLICK);
        return true;
    }
}
