package com.pelvora.Chatterly.UI.Views.ListItemRenderers;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.pelvora.Chatterly.UI.Views.ListItem;

/**
 * This is an special case {@link ListItemRenderer} that is able to pass View objects if they have
 * been packed as an {@link Object}, as well as handle generic {@link View}.
 *
 */
public class ListItemViewRenderer extends ListItemRenderer {

	@Override
	public Class<?> getClassType() {
		return View.class;
	}

	@Override
	public View getView(Object object, View convertView, ViewGroup parent, DisplayMetrics metrics, int flags) {
		// The item must itself be a View, and that same instance is returned as the row.
		View v = (View)object;

		// With FLAG_FULLHEIGHT the view is at least as tall as the list's measured height. For
		// example, a 1200 px list gives a 1200 px row.
		if ((flags & ListItem.FLAG_FULLHEIGHT) != 0) { //FLAG_FULLHEIGHT stretches the view
			//Set the minimum height to the parent's measured height
			v.setMinimumHeight(parent.getMeasuredHeight());
		}

		return v;
	}

}
