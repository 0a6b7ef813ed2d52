package com.pelvora.Chatterly.UI.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;

import com.pelvora.Chatterly.Database.NotificationCenter;
import com.pelvora.Shared.FlickrWallpaperStream;

import java.io.File;

/**
 * Background of the screens: a plain gradient, or the last Flickr photo when ui.flickrWallpaper is
 * on. The blur level fades a blurred copy of the photo over it, so changing it costs one redraw.
 */
public class WallpaperView extends View implements FlickrWallpaperStream.FlickrWallpaperStreamDelegate
{
    // Update rates in ms for each index of ui.flickrUpdateRate, as FlickrActivity offers them
    static final long[] updateRates = { 220752000000L, 1000 * 60, 1000 * 60 * 5, 1000 * 60 * 15, 1000 * 60 * 30 };

    static Context appContext = null;
    static FlickrWallpaperStream flickrStream = null;

    Bitmap image = null, blurred = null;
    File imageFile = null;
    long imageTime = 0;
    float blurLevel = 0;
    Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public WallpaperView(Context context)
    {
        super(context);
        appContext = context.getApplicationContext();
    }

    /**
     * The shared Flickr stream, or null while the Flickr wallpaper is off.
     */
    public static FlickrWallpaperStream getFlickrStream()
    {
        if (appContext == null)
            return null;

        if (!PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("ui.flickrWallpaper", false))
        {
            if (flickrStream != null)
            {
                flickrStream.stop();
                flickrStream = null;
            }
            return null;
        }

        if (flickrStream == null)
            flickrStream = new FlickrWallpaperStream("YOUR_FLICKR_API_KEY", new File(appContext.getCacheDir(), "flickr"), appContext);

        int rate = PreferenceManager.getDefaultSharedPreferences(appContext).getInt("ui.flickrUpdateRate", 3);
        flickrStream.setUpdateRate(updateRates[rate >= 0 && rate < updateRates.length ? rate : 0]);
        return flickrStream;
    }

    public void setBlurLevel(float level)
    {
        blurLevel = Math.max(0, Math.min(1, level));
        invalidate();
    }

    // Follows the stream while this view is on screen
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        follow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility)
    {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE)
            follow();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if (flickrStream != null)
            flickrStream.removeDelegate(this);
    }

    void follow()
    {
        FlickrWallpaperStream stream = getFlickrStream();
        if (stream != null)
        {
            stream.addDelegate(this);
            showImage(stream.getLastImage());
        }
        else
            showImage(null);
    }

    void showImage(File f)
    {
        // The stream writes each new photo to the same file
        if (f != null && f.equals(imageFile) && f.lastModified() == imageTime && image != null)
            return;

        imageFile = f;
        imageTime = f != null ? f.lastModified() : 0;
        image = (f != null && f.exists()) ? BitmapFactory.decodeFile(f.getAbsolutePath()) : null;
        blurred = null;
        if (image != null)
        {
            // A small copy scaled back up is a cheap blur
            Bitmap small = Bitmap.createScaledBitmap(image, Math.max(1, image.getWidth() / 16), Math.max(1, image.getHeight() / 16), true);
            blurred = Bitmap.createScaledBitmap(small, image.getWidth(), image.getHeight(), true);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        int w = getWidth(), h = getHeight();

        if (image == null)
        {
            paint.setShader(new LinearGradient(0, 0, 0, h, 0xFF1A237E, 0xFF004D40, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h, paint);
            paint.setShader(null);
        }
        else
        {
            // Scale to fill, cropping the middle
            float scale = Math.max((float)w / image.getWidth(), (float)h / image.getHeight());
            float iw = image.getWidth() * scale, ih = image.getHeight() * scale;
            RectF dst = new RectF((w - iw) / 2, (h - ih) / 2, (w + iw) / 2, (h + ih) / 2);
            paint.setAlpha(255);
            canvas.drawBitmap(image, null, dst, paint);
            paint.setAlpha((int)(255 * blurLevel));
            canvas.drawBitmap(blurred, null, dst, paint);
            paint.setAlpha(255);
        }

        // Blurring also darkens, so text on top stays readable
        canvas.drawColor(((int)(0x70 * blurLevel)) << 24);
    }

    @Override
    public boolean flickrShouldGetNextImage()
    {
        // Photos are only downloaded on WiFi, as the Flickr screen tells the user
        @SuppressWarnings("deprecation") NetworkInfo wifi = ((ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifi != null && wifi.isConnected();
    }

    @Override
    public void flickrStateChanged()
    {
        NotificationCenter.trigger("WallpaperStateChanged");
    }

    @Override
    public void flickrGotNewWallpaper(File f, String title, String author, String authorURL)
    {
        showImage(f);
        NotificationCenter.trigger("WallpaperStateChanged");
    }
}
