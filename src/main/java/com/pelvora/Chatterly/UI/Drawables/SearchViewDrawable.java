package com.pelvora.Chatterly.UI.Drawables;

import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

/**
 * Dark pill behind the search field and the loading area.
 */
public class SearchViewDrawable extends ShapeDrawable
{
    public SearchViewDrawable()
    {
        super(new RoundRectShape(new float[] { 30, 30, 30, 30, 30, 30, 30, 30 }, null, null));
        getPaint().setColor(0xB0000000);
        setPadding(20, 8, 20, 8);
    }
}
