package com.pelvora.Chatterly.UI.Drawables;

import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

/**
 * Grey bubble of a received message, its top left corner pointing at the sender.
 */
public class LeftMessageBubbleDrawable extends ShapeDrawable
{
    public LeftMessageBubbleDrawable()
    {
        super(new RoundRectShape(new float[] { 2, 2, 18, 18, 18, 18, 18, 18 }, null, null));
        getPaint().setColor(0xD0424242);
        setPadding(20, 12, 20, 12);
    }
}
