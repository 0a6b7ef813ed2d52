package com.pelvora.Chatterly.UI.Drawables;

import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

/**
 * Dark round background of the dashboard's floating buttons.
 */
public class RoundBackgroundDrawable extends ShapeDrawable
{
    public RoundBackgroundDrawable()
    {
        super(new OvalShape());
        getPaint().setColor(0x90000000);
    }
}
