package com.pelvora.Chatterly.Database;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;

import com.pelvora.Chatterly.R;

/**
 * Each icon is built once and cached statically. Its size comes from the density of the first
 * Context passed.
 */
public class ConversationIconGenerator {
	//Single user icon
	static Bitmap singleUserIcon = null;
	
	//Gets the single user icon
	public static Bitmap getSingleUserIcon (Context ctx) {
		if (singleUserIcon != null)
			return singleUserIcon;
		
		//Get display metrics
		DisplayMetrics metrics = ctx.getResources ().getDisplayMetrics ();
		// For example, density 1.5 gives a 90 px square.
		int size = (int)(60 * metrics.density);
		
		//Fill canvas
		Bitmap bmp = Bitmap.createBitmap (size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas (bmp);
		Paint bgPaint = new Paint ();
		bgPaint.setColor (0x88000000);
		bgPaint.setAntiAlias (true);
		// The circle fills the square: at 90 px, centre and radius are both 45.
		canvas.drawCircle (size / 2, size / 2, size / 2, bgPaint);
		
		//Draw icon over canvas
		Bitmap icon = BitmapFactory.decodeResource (ctx.getResources (), R.drawable.user_icon);
		// Centres the icon; an icon larger than the square gets negative offsets and is clipped.
		canvas.drawBitmap (icon, size / 2 - icon.getWidth () / 2, size / 2 - icon.getHeight () / 2, null);
		
		//Return result
		return (singleUserIcon = bmp);
	}
	
	//Multi user icon
	static Bitmap multiUserIcon = null;
	
	//Gets the multi-user icon
	public static Bitmap getMultiUserIcon (Context ctx) {
		if (multiUserIcon != null)
			return multiUserIcon;
		
		//Get display metrics
		DisplayMetrics metrics = ctx.getResources ().getDisplayMetrics ();
		// Same layout as the single-user icon, but drawn with the multi-user drawable.
		int size = (int)(60 * metrics.density);
		
		//Fill canvas
		Bitmap bmp = Bitmap.createBitmap (size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas (bmp);
		Paint bgPaint = new Paint ();
		bgPaint.setColor (0x88000000);
		bgPaint.setAntiAlias (true);
		canvas.drawCircle (size / 2, size / 2, size / 2, bgPaint);
		
		//Draw icon over canvas
		Bitmap icon = BitmapFactory.decodeResource (ctx.getResources (), R.drawable.users_icon);
		canvas.drawBitmap (icon, size / 2 - icon.getWidth () / 2, size / 2 - icon.getHeight () / 2, null);
		
		//Return result
		return (multiUserIcon = bmp);
	}
	
	//Unknown user icon
	static Bitmap noUserIcon = null;
	
	//Gets icon for a "broken" conversation (no users)
	public static Bitmap getNoUserIcon (Context ctx) {
		if (noUserIcon != null)
			return noUserIcon;
		
		//Get display metrics
		DisplayMetrics metrics = ctx.getResources ().getDisplayMetrics ();
		// Same layout, with the unknown-user drawable.
		int size = (int)(60 * metrics.density);
		
		//Fill canvas
		Bitmap bmp = Bitmap.createBitmap (size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas (bmp);
		Paint bgPaint = new Paint ();
		bgPaint.setColor (0x88000000);
		bgPaint.setAntiAlias (true);
		canvas.drawCircle (size / 2, size / 2, size / 2, bgPaint);
		
		//Draw icon over canvas
		Bitmap icon = BitmapFactory.decodeResource (ctx.getResources (), R.drawable.unknown_icon);
		canvas.drawBitmap (icon, size / 2 - icon.getWidth () / 2, size / 2 - icon.getHeight () / 2, null);
		
		//Return result
		return (noUserIcon = bmp);
	}
	
	//Public chat icon
	static Bitmap publicUserIcon = null;
	
	//Gets public chat icon
	public static Bitmap getPublicUserIcon (Context ctx) {
		if (publicUserIcon != null)
			return publicUserIcon;
		
		//Get display metrics
		DisplayMetrics metrics = ctx.getResources ().getDisplayMetrics ();
		// Same layout, with the public-chat drawable.
		int size = (int)(60 * metrics.density);
		
		//Fill canvas
		Bitmap bmp = Bitmap.createBitmap (size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas (bmp);
		Paint bgPaint = new Paint ();
		bgPaint.setColor (0x88000000);
		bgPaint.setAntiAlias (true);
		canvas.drawCircle (size / 2, size / 2, size / 2, bgPaint);
		
		//Draw icon over canvas
		Bitmap icon = BitmapFactory.decodeResource (ctx.getResources (), R.drawable.public_chat_icon);
		canvas.drawBitmap (icon, size / 2 - icon.getWidth () / 2, size / 2 - icon.getHeight () / 2, null);
		
		//Return result
		return (publicUserIcon = bmp);
	}
}
