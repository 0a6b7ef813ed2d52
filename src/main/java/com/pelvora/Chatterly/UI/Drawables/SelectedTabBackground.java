/*
 * Fills the selected tab's bounds with a plain rectangle in translucent white.
 */
package com.pelvora.Chatterly.UI.Drawables;

import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;

/**
 * Light band behind the selected tab.
 */
public class SelectedTabBackground extends ShapeDrawable
{
    public SelectedTabBackground()
    {
        super(new RectShape());
        getPaint().setColor(0x60FFFFFF);
    }
}
