package com.pelvora.Chatterly.UI.Views.ListItemRenderers;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvora.Chatterly.Database.Conversation;
import com.pelvora.Chatterly.Database.Message;

/**
 * This {@link ListItemRenderer} extension renders {@link Conversation}s: the preview image, the
 * display name and a summary of the latest message.
 *
 */
public class ListItemConversationRenderer extends ListItemRenderer {

	@Override
	public Class<?> getClassType() {
		return Conversation.class;
	}

	@Override
	public View getView(Object object, View convertView, ViewGroup parent, DisplayMetrics metrics, int flags) {

		//Pull the Conversation
		final Conversation convo = (Conversation)object;

		//Create the backing RelativeLayout
		RelativeLayout layout = new RelativeLayout(parent.getContext());
		layout.setBackgroundColor(0x10000000);

		//Create the backing ImageView
		ImageView icon = new ImageView(parent.getContext());
		icon.setId(1);
		icon.setImageBitmap(convo.getPreviewImage(parent.getContext()));
		icon.setPadding(10, 10, 10, 10);
		RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
		);
		iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
		iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layout.addView(icon, iconParams);

		//Create the text area RelativeLayout
		RelativeLayout textArea = new RelativeLayout(parent.getContext());
		textArea.setId(2); //ID for RelativeLayout
		textArea.setPadding(10, 10, 10, 10);
		RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
		);
		rlParams.addRule(RelativeLayout.CENTER_VERTICAL);
		rlParams.addRule(RelativeLayout.RIGHT_OF, icon.getId());
		layout.addView(textArea, rlParams);

		//Create the title TextView
		TextView tv = new TextView(parent.getContext());
		tv.setId(3); //ID for RelativeLayout
		tv.setText(convo.getDisplayName());
		tv.setTextAppearance(parent.getContext(), android.R.style.TextAppearance_Medium);
		tv.setTextColor(0xFFFFFFFF); //Special case, we will make this be white in each theme
		tv.setShadowLayer(2, 0, 1, 0xFF000000); //Special case, we will make this be black in each theme
		tv.setMaxLines(1);
		textArea.addView(tv);

		//Summary: the latest message when unlocked, otherwise only a count
		Message latest = convo.getLatestMessage();
		String summary;
		if (latest == null)
			summary = "No messages";
		else if (!convo.isUnlocked())
			summary = "Locked, " + convo.getMessages().size() + (convo.getMessages().size() == 1 ? " message" : " messages");
		else
			summary = latest.getText() + " - " + latest.getRelativeDate(parent.getContext());

		TextView subtitle = new TextView(parent.getContext());
		subtitle.setId(4);
		subtitle.setText(summary);
		subtitle.setTextAppearance(parent.getContext(), android.R.style.TextAppearance_Small);
		subtitle.setTextColor(0xFFCCCCCC);
		subtitle.setShadowLayer(2, 0, 1, 0xFF000000);
		subtitle.setMaxLines(1);
		RelativeLayout.LayoutParams subtitleLp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
		);
		subtitleLp.addRule(RelativeLayout.BELOW, tv.getId());
		textArea.addView(subtitle, subtitleLp);

		return layout;
	}

}
