package com.pelvora.Chatterly.UI.Views.ListItemRenderers;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvora.Chatterly.Database.ConversationIconGenerator;
import com.pelvora.Chatterly.Database.PublicConversation;

/**
 * This {@link ListItemRenderer} extension, renders {@link PublicConversation}s. 
 *
 */
public class ListItemPublicConversationRenderer extends ListItemRenderer {

	@Override
	public Class<?> getClassType() {
		// getView casts to PublicConversation without a check, so only PublicConversation items
		// may be routed here.
		return PublicConversation.class;
	}

	@Override
	public View getView(Object object, View convertView, ViewGroup parent, DisplayMetrics metrics, int flags) {

		//Pull the PublicConversation
		final PublicConversation pconvo = (PublicConversation)object;

		//Create the backing RelativeLayout
		RelativeLayout layout = new RelativeLayout(parent.getContext());
		// The row background is nearly transparent black: alpha 0x10 is 16 out of 255, about 6
		// percent.
		layout.setBackgroundColor(0x10000000);


		//Create the backing ImageView
		ImageView icon = new ImageView(parent.getContext());
		icon.setId(1);
		// Every public conversation gets the same generic icon; nothing from pconvo is used to
		// pick it.
		icon.setImageBitmap(ConversationIconGenerator.getPublicUserIcon(parent.getContext()));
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
		// RIGHT_OF refers to the icon's id 1, which places the name to the right of the shared
		// icon.
		rlParams.addRule(RelativeLayout.RIGHT_OF, icon.getId());
		layout.addView(textArea, rlParams);

		//Create the backing TextView
		TextView tv = new TextView(parent.getContext());
		tv.setId(3); //ID for RelativeLayout
		// Only the name is shown. Unlike the member row, there is no subtitle.
		tv.setText(pconvo.name);
		//Localize styling
		tv.setTextAppearance(parent.getContext(), android.R.style.TextAppearance_Medium);
		tv.setTextColor(0xFFFFFFFF); //Special case, we will make this be white in each theme
		tv.setShadowLayer(2, 0, 1, 0xFF000000); //Special case, we will make this be black in each theme

		RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
				);
		textArea.addView(tv, tvParams);

		//Return the completed view (whew!)
		return layout; 
	}

}
