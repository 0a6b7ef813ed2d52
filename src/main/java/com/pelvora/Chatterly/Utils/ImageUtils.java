package com.pelvora.Chatterly.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils
{
	// Loads an image so that it fits inside maxWidth x maxHeight, keeping its aspect. Smaller
	// images keep their size unless allowUpscale is set. Returns null if it can't be decoded.
	public static Bitmap loadBitmap(Context ctx, Uri uri, int maxWidth, int maxHeight, boolean allowUpscale) throws IOException
	{
		// First pass reads only the size
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		InputStream in = ctx.getContentResolver().openInputStream(uri);
		BitmapFactory.decodeStream(in, null, opts);
		in.close();
		if (opts.outWidth <= 0 || opts.outHeight <= 0)
			return null;

		// Sample down by powers of two while the image is still at least twice the target
		int sample = 1;
		while (opts.outWidth / (sample * 2) >= maxWidth || opts.outHeight / (sample * 2) >= maxHeight)
			sample *= 2;

		BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
		decodeOpts.inSampleSize = sample;
		in = ctx.getContentResolver().openInputStream(uri);
		Bitmap bmp = BitmapFactory.decodeStream(in, null, decodeOpts);
		in.close();
		if (bmp == null)
			return null;

		float scale = Math.min((float)maxWidth / bmp.getWidth(), (float)maxHeight / bmp.getHeight());
		if (scale >= 1 && !allowUpscale)
			return bmp;
		int w = Math.max(1, Math.round(bmp.getWidth() * scale));
		int h = Math.max(1, Math.round(bmp.getHeight() * scale));
		Bitmap scaled = Bitmap.createScaledBitmap(bmp, w, h, true);
		if (scaled != bmp)
			bmp.recycle();
		return scaled;
	}

	// Writes the bitmap as a JPEG of the given quality (0 to 1) and returns the file
	public static File saveJpeg(Bitmap bmp, File file, double quality) throws IOException
	{
		FileOutputStream out = new FileOutputStream(file);
		try
		{
			bmp.compress(Bitmap.CompressFormat.JPEG, (int)Math.round(quality * 100), out);
		}
		finally
		{
			out.close();
		}
		return file;
	}

	// Returns a new bitmap with its corners rounded by the given radius
	public static Bitmap getRoundedCornerBitmap(Bitmap bmp, int radius)
	{
		if (bmp == null)
			return null;
		Bitmap out = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		canvas.drawRoundRect(new RectF(0, 0, bmp.getWidth(), bmp.getHeight()), radius, radius, paint);
		return out;
	}

	// Returns a new width x height bitmap filled by the middle of the source
	public static Bitmap scaleCenterCrop(Bitmap bmp, int width, int height)
	{
		float scale = Math.max((float)width / bmp.getWidth(), (float)height / bmp.getHeight());
		float w = scale * bmp.getWidth();
		float h = scale * bmp.getHeight();
		float left = (width - w) / 2;
		float top = (height - h) / 2;

		Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		canvas.drawBitmap(bmp, null, new RectF(left, top, left + w, top + h), new Paint(Paint.FILTER_BITMAP_FLAG));
		return out;
	}
}
