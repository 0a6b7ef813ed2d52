/*
 * Draws dark gradient strips along the top and bottom edges on a transparent background, each made
 * by repeating a bitmap across the full width. Both strips are on by default, and each can be
 * switched off with a setter that triggers a redraw.
 */
package com.pelvora.Chatterly.UI.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

import com.pelvora.Chatterly.R;

public class DarkTopBottomView extends View {

    boolean drawTop = true;
    boolean drawBottom = true;
    Bitmap gradientTop = null;
    Bitmap gradientBottom = null;

    public DarkTopBottomView(Context context) {
        super(context);
        setBackgroundColor(0x00000000);

        gradientTop = BitmapFactory.decodeResource(context.getResources(), R.drawable.top_gradient);
        gradientBottom = BitmapFactory.decodeResource(context.getResources(), R.drawable.bottom_gradient);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(drawTop) {
            // Tiles the bitmap from x = 0 in steps of its width; the <= bound also starts a tile
            // at the right edge, so a 300 px wide canvas with 100 px tiles draws at 0, 100, 200
            // and 300.
            for(int i = 0; i <= canvas.getWidth(); i += gradientTop.getWidth())
                canvas.drawBitmap(gradientTop, i, 0, null);
        }

        if(drawBottom) {
            // Each bottom tile is placed so that its lower edge sits on the bottom of the canvas.
            for(int i = 0; i <= canvas.getWidth(); i += gradientBottom.getWidth())
                canvas.drawBitmap(gradientBottom, i, canvas.getHeight() - gradientBottom.getHeight(), null);
        }
    }

    public void setTopVisible(boolean v) {
        drawTop = v;
        invalidate();
    }

    public void setBottomVisible(boolean v) {
        drawBottom = v;
        invalidate();
    }
}
