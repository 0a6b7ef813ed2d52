package com.pelvora.Chatterly.UI.Views.ListItemRenderers;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvora.Chatterly.UI.Views.ListItem;

/**
 * This renderer is the fallback used when no other renderer works. It creates a {@link TextView} 
 * and displays the result of {@link Object#toString()} on the object.
 *
 */
public class ListItemDefaultRenderer extends ListItemRenderer {

	/**
	 * Matches every item because all types derive from Object, so this renderer only serves as the
	 * fallback when no narrower renderer claims the item.
	 */
	@Override
	public Class<?> getClassType() {
		return Object.class;
	}

	@Override
	public View getView(Object object, View convertView, ViewGroup parent, DisplayMetrics metrics, int flags) {

		//Create the backing RelativeLayout
		RelativeLayout layout = new RelativeLayout(parent.getContext());
		//FLAG_DARK_BACKGROUND gives the item a background
		if ((flags & ListItem.FLAG_DARK_BACKGROUND) != 0)
			//Set the background to translucent dark grey
			layout.setBackgroundColor(0xC0202020);

		//Create the backing TextView
		TextView tv = new TextView(parent.getContext());
		tv.setId(1); //ID for RelativeLayout
		// The object must be non-null, since toString() is called on it directly.
		tv.setText(object.toString());
		//Localize styling
		tv.setTextAppearance(parent.getContext(), android.R.style.TextAppearance_Large);
		tv.setTextColor(0xFFFFFFFF); //Special case, we will make this be white in each theme
		tv.setPadding(15, 15, 15, 15);
		tv.setShadowLayer(2, 0, 1, 0xFF000000); //Special case, we will make this be black in each theme

		RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
		);
		tvParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		tvParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layout.addView(tv, tvParams);

		//FLAG_SMALLTEXT switches to small text
		if ((flags & ListItem.FLAG_SMALLTEXT) != 0) {
			// This runs after the Large appearance was applied, so with FLAG_SMALLTEXT the small text
			// size is the one that takes effect. The appearance resets the colour, so white is set again.
			tv.setTextAppearance(parent.getContext(), android.R.style.TextAppearance_Small);
			tv.setTextColor(0xFFFFFFFF);
		}

		return layout; 

	}

}
