/*
 * Builds one list row for a LinkedEmail: a checkmark icon pinned to the right, and a text area to
 * its left that stacks the email address over its hash. getClassType names the class that getView
 * expects. getView ignores convertView, metrics and flags and builds new views on every call.
 */
package com.pelvora.Chatterly.UI.Views.ListItemRenderers;

import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvora.Chatterly.R;
import com.pelvora.Chatterly.UI.Activities.LinkedEmailsActivity;

/**
 * This {@link ListItemRenderer} is specifically intended for {@link LinkedEmailsActivity.LinkedEmail} objects, which
 * would be used in {@link LinkedEmailsActivity}.
 *
 */
public class ListItemLinkedEmailRenderer extends  ListItemRenderer{

	@Override
	public Class<?> getClassType() {
		// getView casts its argument to this class, so passing any other type throws
		// ClassCastException.
		return LinkedEmailsActivity.LinkedEmail.class;
	}

	@Override
	public View getView(Object object, View convertView, ViewGroup parent, DisplayMetrics metrics, int flags) {

		//Pull the LinkedEmail
		final LinkedEmailsActivity.LinkedEmail linkedEmail = (LinkedEmailsActivity.LinkedEmail)object;

		//Create the backing RelativeLayout
		RelativeLayout layout = new RelativeLayout(parent.getContext());

		//Create the icon
		ImageView icon = new ImageView(parent.getContext());
		icon.setId(1);
		// An unverified email leaves the icon without an image, but the view is still added so
		// that the text area's LEFT_OF rule always has an anchor.
		if (linkedEmail.verified)
			icon.setImageResource(R.drawable.checkmark_icon);
		icon.setPadding(10, 10, 10, 10);
		RelativeLayout.LayoutParams iconLp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
				);
		iconLp.addRule(RelativeLayout.CENTER_VERTICAL);
		iconLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layout.addView(icon, iconLp);

		//Create the text area
		RelativeLayout textArea = new RelativeLayout(parent.getContext());
		textArea.setId(2);
		textArea.setPadding(10, 10, 10, 10);
		RelativeLayout.LayoutParams textAreaLp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
				);
		textAreaLp.addRule(RelativeLayout.CENTER_VERTICAL);
		textAreaLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// Combined with ALIGN_PARENT_LEFT, this stretches the text area between the left edge and
		// the icon, so long text wraps instead of running under the checkmark.
		textAreaLp.addRule(RelativeLayout.LEFT_OF, icon.getId());
		layout.addView(textArea, textAreaLp);

		//Create the title view
		TextView title = new TextView(parent.getContext());
		title.setId(3);
		// When hasEmail() is false, a fixed label is shown in place of the address.
		title.setText(linkedEmail.hasEmail() ? linkedEmail.email : "Unidentified");
		title.setTextAppearance(parent.getContext(), android.R.style.TextAppearance_Medium);
		title.setTextColor(0xFFFFFFFF);
		title.setShadowLayer(2, 0, 1, 0xFF000000);
		title.setGravity(Gravity.CENTER_VERTICAL);
		RelativeLayout.LayoutParams titleLp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
				);
		textArea.addView(title, titleLp);

		//Create the subtitle view
		TextView subtitle = new TextView(parent.getContext());
		subtitle.setId(4);
		subtitle.setTextAppearance(parent.getContext(), android.R.style.TextAppearance_Small);
		subtitle.setTextColor(0xFFCCCCCC);
		// Caps the hash at two lines so a long value cannot make the row grow without limit.
		subtitle.setMaxLines(2);
		subtitle.setText(linkedEmail.hash);
		subtitle.setShadowLayer(2, 0, 1, 0xFF000000);
		RelativeLayout.LayoutParams subtitleLp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
				);
		// RelativeLayout resolves this ID among textArea's children, where 3 is the title.
		subtitleLp.addRule(RelativeLayout.BELOW, title.getId());
		textArea.addView(subtitle, subtitleLp);

		return layout;
	}

}
