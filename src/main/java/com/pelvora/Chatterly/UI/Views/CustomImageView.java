/*
 * Draws its image clipped to a rounded rectangle with a half-transparent black fill behind it. The
 * corner radius is in pixels, 18 by default.
 */
package com.pelvora.Chatterly.UI.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class CustomImageView extends ImageView {

    public float radius = 18.0f;

    public CustomImageView(Context context) {
        super(context);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null); // Needed for round rect
    }

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null); // Needed for round rect
    }

    public CustomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null); // Needed for round rect
    }

    /**
     * Does not invalidate, so a new radius shows on the next redraw.
     */
    public void setRadius(float r) {
        radius = r;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        Path clipPath = new Path();
        RectF rect = new RectF(0, 0, this.getWidth(), this.getHeight());
        clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
        canvas.clipPath(clipPath);

        // Alpha 128 out of 255 makes the fill about 50% black and visible wherever the image is
        // transparent, inside the rounded clip.
        canvas.drawARGB(128, 0, 0, 0);

        super.onDraw(canvas);
    }
}
