package com.pelvora.Chatterly.UI.Drawables;

import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

/**
 * Blue bubble of a message we sent, its top right corner pointing at us.
 */
public class RightMessageBubbleDrawable extends ShapeDrawable
{
    public RightMessageBubbleDrawable()
    {
        super(new RoundRectShape(new float[] { 18, 18, 2, 2, 18, 18, 18, 18 }, null, null));
        getPaint().setColor(0xD01565C0);
        setPadding(20, 12, 20, 12);
    }
}
