package com.pelvora.Chatterly.UI.Views.ListItemRenderers;

import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvora.Chatterly.Database.Member;

/**
 * This {@link ListItemRenderer} extension handles rendering of {@link Member} objects.
 *
 */
public class ListItemMemberRenderer extends ListItemRenderer {

	@Override
	public Class<?> getClassType() {
		// getView casts to Member without a check, so only Member items may be routed here.
		return Member.class;
	}

	@Override
	public View getView(Object object, View convertView, ViewGroup parent, DisplayMetrics metrics, int flags) {

		//Pull the Member
		final Member member = (Member)object;

		//Create the backing RelativeLayout
		RelativeLayout layout = new RelativeLayout(parent.getContext());

		//Create the backing ImageView
		ImageView icon = new ImageView(parent.getContext());
		icon.setId(1);
		// A new preview bitmap is requested from the member on every render, because convertView
		// is never reused.
		icon.setImageBitmap(member.getPreviewImage(parent.getContext()));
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
		// RIGHT_OF refers to the icon's id 1, so the icon must stay a sibling of the text area
		// inside the same layout.
		rlParams.addRule(RelativeLayout.RIGHT_OF, icon.getId());
		layout.addView(textArea, rlParams);

		//Create the title TextView
		TextView tv = new TextView(parent.getContext());
		tv.setId(3); //ID for RelativeLayout
		tv.setText(member.getDisplayName());
		//Localize styling
		tv.setTextAppearance(parent.getContext(), android.R.style.TextAppearance_Medium);
		tv.setTextColor(0xFFFFFFFF); //Special case, we will make this be white in each theme
		tv.setShadowLayer(2, 0, 1, 0xFF000000); //Special case, we will make this be black in each theme
		tv.setGravity(Gravity.CENTER_VERTICAL);

		RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
		);
		textArea.addView(tv, tvParams);

		//Check if the member has a Contact and that the contact has an email
		if (member.getContact() != null && member.getContact().getEmails() != null && member.getContact().getEmails().size() > 0) {
			//Create the subtitle view
			TextView subtitle = new TextView(parent.getContext());
			subtitle.setId(4);
			subtitle.setTextAppearance(parent.getContext(), android.R.style.TextAppearance_Small);
			subtitle.setTextColor(0xFFCCCCCC);
			subtitle.setMaxLines(2);
			// Only the first email is shown, even when the contact has several.
			subtitle.setText(member.getContact().getEmails().get(0));
			subtitle.setShadowLayer(2, 0, 1, 0xFF000000);
			RelativeLayout.LayoutParams subtitleLp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT
					);
			// BELOW uses the title's id 3, which places the email directly under the display name.
			subtitleLp.addRule(RelativeLayout.BELOW, tv.getId());
			textArea.addView(subtitle, subtitleLp);

		}

		//Return the completed view (whew!)
		return layout;
	}

}
