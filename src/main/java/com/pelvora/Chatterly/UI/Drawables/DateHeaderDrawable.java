package com.pelvora.Chatterly.UI.Drawables;

import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

/**
 * Dark rounded box behind date headers and the dashboard message card.
 */
public class DateHeaderDrawable extends ShapeDrawable
{
    public DateHeaderDrawable()
    {
        super(new RoundRectShape(new float[] { 14, 14, 14, 14, 14, 14, 14, 14 }, null, null));
        getPaint().setColor(0xC0303030);
        setPadding(20, 10, 20, 10);
    }
}
