package com.pelvora.Chatterly.UI.Views.ListItemRenderers;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

/**
 * This is base class {@link ListItemRenderer} extensions, which define methods for converting
 * {@link Object}s into {@link View}s manually.
 *
 */
public abstract class ListItemRenderer {

	/**
	 * @return The {@link Class} this extension can render. 
	 */
	public abstract Class<?> getClassType();
	
	/**
	 * Renders an {@link Object} into a {@link View}. If a {@link View} can be reused, the param {@code convertView} will be
	 * this existing view.
	 * @param convertView Optional--a view to modify and return (can improve performance by reducing inflates). 
	 * 		May be {@code null} if no view can be used as a convert view.
	 * @param data The object to be rendered.
	 * @param parent This should be the list view the {@link View} is being rendered in.
	 * @param metrics {@link DisplayMetrics} for the parent view, for easy UI scaling.
	 * @param flags A set of bit flags that adjust the rendering.
	 * @return A new or modified {@link View} representing the {@link Object} in {@code data} parameter. 
	 * 		If a convert view was used, follow the convention of the adapter and have it 
	 * 		return the same value passed to the {@code convertView} param. Return {@code null} for errors only.
	 */
	public abstract View getView(Object data, View convertView, ViewGroup parent, DisplayMetrics metrics, int flags);

}
