package com.pelvora.Chatterly.UI.Views.ListItemRenderers;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvora.Chatterly.Database.Contact;
import com.pelvora.Chatterly.R;
import com.pelvora.Chatterly.UI.Views.ListItem;
import com.pelvora.Chatterly.UI.Views.TagContactView;

/**
 * This {@link ListItemRenderer} extension renders {@link Contact}s: the preview image, the name and
 * the first email. FLAG_CHECKED adds a checkmark and FLAG_SHOWTAGS the contact's tags.
 *
 */
public class ListItemContactRenderer extends ListItemRenderer {

	@Override
	public Class<?> getClassType() {
		return Contact.class;
	}

	@Override
	public View getView(Object object, View convertView, ViewGroup parent, DisplayMetrics metrics, int flags) {

		//Pull the Contact
		final Contact contact = (Contact)object;

		//Create the backing RelativeLayout
		RelativeLayout layout = new RelativeLayout(parent.getContext());

		//Create the backing ImageView
		ImageView icon = new ImageView(parent.getContext());
		icon.setId(1);
		icon.setImageBitmap(contact.getPreviewImage(parent.getContext()));
		icon.setPadding(10, 10, 10, 10);
		RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
		);
		iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
		iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layout.addView(icon, iconParams);

		//The checkmark or the tags sit at the right edge
		View right = null;
		if ((flags & ListItem.FLAG_CHECKED) != 0) {
			ImageView check = new ImageView(parent.getContext());
			check.setImageResource(R.drawable.checkmark_icon);
			check.setPadding(10, 10, 10, 10);
			right = check;
		}
		else if ((flags & ListItem.FLAG_SHOWTAGS) != 0) {
			TagContactView tags = new TagContactView(parent.getContext());
			tags.setContact(contact);
			tags.setPadding(10, 10, 10, 10);
			right = tags;
		}
		if (right != null) {
			right.setId(5);
			RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT
			);
			rightParams.addRule(RelativeLayout.CENTER_VERTICAL);
			rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layout.addView(right, rightParams);
		}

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
		if (right != null)
			rlParams.addRule(RelativeLayout.LEFT_OF, right.getId());
		layout.addView(textArea, rlParams);

		//Create the title TextView
		TextView tv = new TextView(parent.getContext());
		tv.setId(3); //ID for RelativeLayout
		tv.setText(contact.getDisplayName());
		tv.setTextAppearance(parent.getContext(), android.R.style.TextAppearance_Medium);
		tv.setTextColor(0xFFFFFFFF); //Special case, we will make this be white in each theme
		tv.setShadowLayer(2, 0, 1, 0xFF000000); //Special case, we will make this be black in each theme
		textArea.addView(tv);

		//Only the first email is shown
		if (contact.getEmails() != null && contact.getEmails().size() > 0) {
			TextView subtitle = new TextView(parent.getContext());
			subtitle.setId(4);
			subtitle.setText(contact.getEmails().get(0));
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
		}

		return layout;
	}

}
