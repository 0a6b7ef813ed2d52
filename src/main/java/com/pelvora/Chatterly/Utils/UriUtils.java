/*
 * Works out a display filename for a Uri and, for images, may swap the Uri for a smaller JPEG copy
 * in the app cache. For "content" Uris the name comes from the content resolver's display-name
 * column, otherwise from the last path segment, with "File" as the final fallback. The
 * "media.imageQuality" preference then picks the bounds and JPEG quality passed to ImageUtils. If
 * decoding or saving fails, the original Uri is kept. Callers get a UriInfo holding both values.
 */
package com.pelvora.Chatterly.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;

import com.pelvora.Chatterly.UI.Activities.FilePreviewActivity;

import java.io.File;

/**
 * Class with useful Uri functions
 */
public class UriUtils
{
    /** Get the filename of a URI, resizing images according to the quality setting
     *
     * @param u The uri
     * @return The uri info, or null if the context or uri is null */
    public static UriInfo getUriInfo(Context ctx, Uri u) 
    {
        // Both null checks come first, so a null Uri never reaches getScheme().
        if(ctx == null || u == null) return null;
        UriInfo ret = new UriInfo();
        ret.uri = u;
        
        //Get filename
        if(u.getScheme().equalsIgnoreCase("content"))
        {
            // Only one column is requested, which is why the row is read with getString(0).
            String[] projection = {OpenableColumns.DISPLAY_NAME};
            Cursor cursor = ctx.getContentResolver().query(u, projection, null, null, null);
            
            // A null cursor or an empty result falls back to the last path segment. A row with a
            // null or empty name leaves filename null, which becomes "File" further down.
            if(cursor != null && cursor.moveToFirst())
            {
                String str = cursor.getString(0);
                if(str != null && str.length() > 0) ret.filename = str;
            }
            else ret.filename = u.getLastPathSegment();
            
            if(cursor != null) cursor.close();
        }
        else ret.filename = u.getLastPathSegment();
        
        // Example: a Uri whose last path segment is null ends up named "File".
        if(ret.filename == null || ret.filename.isEmpty()) ret.filename = "File";
        
        //Convert images
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // An unset preference counts as "medium". Values other than "low", "medium" or "high" skip
        // conversion and keep the original Uri.
        String imageQuality = prefs.getString("media.imageQuality", "medium");
        boolean isImage = FilePreviewActivity.getFileType(ret.filename) == FilePreviewActivity.FileType.Image;
        
        // "low" passes 800x800 bounds and quality 0.3, "medium" 1024x1024 and 0.7, "high"
        // 2048x2048 and 0.8. All three write into cache/temp.
        if(isImage && imageQuality.equals("low"))
        {
            try
            {
                //Scale down so the largest dimension is visible
                File temp = new File(ctx.getCacheDir(), "temp");
                temp.mkdirs();

                Bitmap bmp = ImageUtils.loadBitmap(ctx, u, 800, 800, false);
                if(bmp != null)
                {
                    // Generate random filename
                    File f = File.createTempFile("rsz", ".jpg", temp);
                    // ret.uri changes only after a bitmap was decoded and saved. Any exception
                    // leaves the original Uri in place.
                    ret.uri = Uri.fromFile(ImageUtils.saveJpeg(bmp, f, 0.3));
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        else if(isImage && imageQuality.equals("medium"))
        {
            try
            {
                //Scale down so the largest dimension is visible
                File temp = new File(ctx.getCacheDir(), "temp");
                temp.mkdirs();

                Bitmap bmp = ImageUtils.loadBitmap(ctx, u, 1024, 1024, false);
                if(bmp != null)
                {
                    // Generate random filename
                    File f = File.createTempFile("rsz", ".jpg", temp);
                    ret.uri = Uri.fromFile(ImageUtils.saveJpeg(bmp, f, 0.7));
                }                  
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        else if(isImage && imageQuality.equals("high"))
        {
            try
            {
                //Scale down so the largest dimension is visible
                File temp = new File(ctx.getCacheDir(), "temp");
                temp.mkdirs();

                Bitmap bmp = ImageUtils.loadBitmap(ctx, u, 2048, 2048, false);
                if(bmp != null)
                {
                    // Generate random filename
                    File f = File.createTempFile("rsz", ".jpg", temp);
                    ret.uri = Uri.fromFile(ImageUtils.saveJpeg(bmp, f, 0.8));
                }     
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        
        //Return
        return ret;
    }

    /**
     * Result holder: uri is either the input Uri or a file Uri to the resized copy.
     */
    public static class UriInfo
    {
        public Uri uri;
        public String filename;
    }
}
