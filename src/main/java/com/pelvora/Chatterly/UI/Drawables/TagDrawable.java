package com.pelvora.Chatterly.UI.Drawables;

import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

/**
 * Rounded chip behind a contact tag: orange for a real tag, faint grey for the "Add tag" chip.
 */
public class TagDrawable extends ShapeDrawable
{
    public TagDrawable(boolean realTag)
    {
        super(new RoundRectShape(new float[] { 10, 10, 10, 10, 10, 10, 10, 10 }, null, null));
        getPaint().setColor(realTag ? 0xE0E65100 : 0x50FFFFFF);
        setPadding(6, 2, 10, 2);
    }
}
