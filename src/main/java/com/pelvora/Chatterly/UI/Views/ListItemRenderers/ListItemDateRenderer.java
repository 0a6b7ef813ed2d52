package com.pelvora.Chatterly.UI.Views.ListItemRenderers;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvora.Chatterly.Database.Message;
import com.pelvora.Chatterly.UI.Drawables.DateHeaderDrawable;

import java.util.Date;

/**
 * This {@link ListItemRenderer} extension renders a {@link Date} as a small centred header.
 *
 */
public class ListItemDateRenderer extends ListItemRenderer {

	@Override
	public Class<?> getClassType() {
		return Date.class;
	}

	@Override
	public View getView(Object object, View convertView, ViewGroup parent, DisplayMetrics metrics, int flags) {

		//Create the backing RelativeLayout
		RelativeLayout layout = new RelativeLayout(parent.getContext());
		layout.setPadding(10, 10, 10, 10);

		//Create the date label
		TextView tv = new TextView(parent.getContext());
		tv.setText(Message.relativeDate(parent.getContext(), (Date)object, true));
		tv.setTextAppearance(parent.getContext(), android.R.style.TextAppearance_Small);
		tv.setTextColor(0xFFFFFFFF); //Special case, we will make this be white in each theme
		tv.setBackground(new DateHeaderDrawable());

		RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
		);
		tvParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layout.addView(tv, tvParams);

		return layout;
	}

}
