package com.pelvora.Chatterly.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;

import com.pelvora.Chatterly.R;
import com.pelvora.Chatterly.Security.Security;
import com.pelvora.Chatterly.Utils.ImageUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

//Represents an Android contact
public class Contact {
	/**
	 * A null or empty id means the contact has no phone entry, so addEmail and saveTags write
	 * nothing to the phone's contacts.
	 */
	String contactId = null;
	String displayName = "Untitled Contact";
	/**
	 * emails stays null until filled by ContactsFetchTask; hashedEmails is built lazily by
	 * getHashedEmails.
	 */
	List<String> emails = null, hashedEmails = null;
	ArrayList<String> tags = new ArrayList<String> ();
	Uri photoUri = null;
	Bitmap photo = null, flatPhoto = null;
	ImageLoader imgLoader = null;
	String searchString = null;
	
	//Gets the user's name
	public String getDisplayName () {
		return displayName;
	}
	
	//Gets the user's email address list
	public List<String> getEmails () {
		return emails;
	}
	
	//Gets the user's tags
	public List<String> getTags () {
		return tags;
	}
	
	//Gets the user's image
	public Bitmap getPreviewImage (Context ctx) {
		// A non-null imgLoader marks a pending load, so repeat calls return the blank image
		// instead of starting a second load.
		if (photo != null)
			return photo;
		
		//No photo to load, or a load is already pending
		if (photoUri == null || imgLoader != null)
			return getBlankBitmap (ctx);
		
		//Asynchronously load the image, show a blank one meanwhile
		imgLoader = new ImageLoader ();
		imgLoader.contact = this;
		imgLoader.ctx = ctx;
		imgLoader.executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR);
		return getBlankBitmap (ctx);
	}
	
	/**
	 * Cached for the process; its size comes from the density of the first Context passed.
	 */
	static Bitmap blankImg = null;
	public static Bitmap getBlankBitmap (Context ctx) {
		if (blankImg != null)
			return blankImg;
		
		//Get display metrics
		DisplayMetrics metrics = ctx.getResources ().getDisplayMetrics ();
		// For example, density 2.0 gives a 120 px square with 20 px corners.
		int size = (int)(60 * metrics.density);
		int cornerSize = (int)(10 * metrics.density);
		
		//Fill canvas
		Bitmap bmp = Bitmap.createBitmap (size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas (bmp);
		Paint bgPaint = new Paint ();
		bgPaint.setColor (0x88000000);
		bgPaint.setAntiAlias (true);
		// Leaves a 2 px margin on each side of the rounded rectangle.
		canvas.drawRoundRect (new RectF (2, 2, size - 2, size - 2), cornerSize, cornerSize, bgPaint);
		
		//Draw icon over canvas
		Bitmap icon = BitmapFactory.decodeResource (ctx.getResources (), R.drawable.user_icon);
		// Centres the icon: a 48 px icon on a 120 px square is drawn at offset 36.
		canvas.drawBitmap (icon, size / 2 - icon.getWidth () / 2, size / 2 - icon.getHeight () / 2, null);
		
		//Return result
		return (blankImg = bmp);
	}
	
	//Gets email hashes
	public List<String> getHashedEmails () {
		// Cached after the first build; later changes to emails only show up here through
		// addEmail.
		if (hashedEmails != null)
			return hashedEmails;
		
		if (emails == null)
			return null;
		
		hashedEmails = new ArrayList<String> (emails.size ());
		for (String s : emails)
			hashedEmails.add (Security.md5 (s.trim ().toLowerCase (Locale.ENGLISH)));
		
		return hashedEmails;
	}
	
	//Returns true if the contact has an image
	public boolean hasImage () {
		// False while a load is pending or after a failed one, even if the contact has a photo
		// URI.
		return photoUri != null && photo != null;
	}
	
	//Gets the flat square image
	public Bitmap getFlatImage () {
		return flatPhoto;
	}
	
	//Returns the search string used to match search queries (display name + emails)
	public String getSearchString () {
		// Cached; emails added later are not included.
		if (searchString != null)
			return searchString;
		
		searchString = this.getDisplayName ();
		if (searchString == null)
			searchString = "";
		
		if (emails != null)
			for (String str : emails)
				searchString += str;
		
		return (searchString = searchString.toLowerCase (Locale.ENGLISH));
	}
	
	//Adds a new email address to the contact
	public void addEmail (Context ctx, String s, boolean isVisible) {
		//Store the email address
		emails.add (s);
		if (hashedEmails != null)
			hashedEmails.add (Security.md5 (s.trim ().toLowerCase (Locale.ENGLISH)));
		
		//If we are a valid contact in the database, also store the new address in the phone contacts
		if (contactId != null && !contactId.isEmpty () && isVisible) {
			//Get contact raw ID
			long rawid = 0;
			Cursor cur = ctx.getContentResolver ().query (ContactsContract.RawContacts.CONTENT_URI, 
				null, 
				ContactsContract.RawContacts.CONTACT_ID + " = ?", 
				new String[] { contactId }, 
				null);
			// Only the first raw contact is used; rawid stays 0 if none matches.
			if (cur != null && cur.moveToNext ())
				rawid = cur.getLong (cur.getColumnIndex (ContactsContract.RawContacts._ID));
			if (cur != null)
				cur.close ();
			
			//Insert the email data row
			ContentValues cv = new ContentValues ();
			cv.put (ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, rawid);
			cv.put (ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
			cv.put (ContactsContract.CommonDataKinds.Email.DATA1, s);
			cv.put (ContactsContract.CommonDataKinds.Email.DATA2, ContactsContract.CommonDataKinds.Email.TYPE_HOME);
			ctx.getContentResolver ().insert (android.provider.ContactsContract.Data.CONTENT_URI, cv);
		}
	}
	
	//Gets the contact identifier for this contact
	public String getIdentifier () {
		return contactId;
	}
	
	//Adds a tag to the contact
	public void addTag (Context ctx, String tag) {
		// Duplicates are not checked. Observers are notified before the phone contact is written.
		tags.add (tag);
		NotificationCenter.trigger ("ContactUpdated", this);
		saveTags (ctx);
	}
	
	//Saves tags to the Android contact
	void saveTags (Context ctx) {
		//Get contact raw ID
		if (contactId == null || contactId.isEmpty ())
			return;
		long rawid = 0;
		Cursor cur = ctx.getContentResolver ().query (ContactsContract.RawContacts.CONTENT_URI, 
			null, 
			ContactsContract.RawContacts.CONTACT_ID + " = ?", 
			new String[] { contactId }, 
			null);
		if (cur != null && cur.moveToNext ())
			rawid = cur.getLong (cur.getColumnIndex (ContactsContract.RawContacts._ID));
		if (cur != null)
			cur.close ();
		
		//Remove any entry
		String where = ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.Data.DATA6 + "=?";
		// The old tags row is deleted first so only one row labelled "Chatterly Tags" remains.
		ctx.getContentResolver ().delete (ContactsContract.Data.CONTENT_URI, where, new String[]{ Long.toString (rawid), ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE, "Chatterly Tags" });
		
		//Store a new entry only if there are tags
		if (tags.size () == 0)
			return;
		// For example, tags "work" and "family" are stored as "work, family".
		String tagString = "";
		for (String str : tags)
			tagString += str + ", ";
		if (tagString.endsWith (", "))
			tagString = tagString.substring (0, tagString.length () - 2);
		
		ContentValues val = new ContentValues ();
		val.put (ContactsContract.CommonDataKinds.Im.RAW_CONTACT_ID, rawid);
		val.put (ContactsContract.CommonDataKinds.Im.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
		val.put (ContactsContract.CommonDataKinds.Im.DATA1, tagString);
		val.put (ContactsContract.CommonDataKinds.Im.DATA2, ContactsContract.CommonDataKinds.Im.TYPE_OTHER);
		// A custom protocol, with the label stored in DATA6, marks the row so the delete above can
		// find it.
		val.put (ContactsContract.CommonDataKinds.Im.DATA5, ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM);
		val.put (ContactsContract.CommonDataKinds.Im.DATA6, "Chatterly Tags");
		ctx.getContentResolver ().insert (android.provider.ContactsContract.Data.CONTENT_URI, val);
	}
	
	//Removes a tag on the contact
	public void removeTag (Context ctx, String tag) {
		if (tags.contains (tag)) {
			// Removes only the first matching entry.
			tags.remove (tag);
			NotificationCenter.trigger ("ContactUpdated", this);
			saveTags (ctx);
		}
	}
	
	//Determines whether a contact has a tag
	public boolean hasTag (String tag) {
		return tags.contains (tag);
	}
	
	//The asynchronous image loader class
	static class ImageLoader extends AsyncTask<Void, Void, Bitmap> {
		Contact contact = null;
		Context ctx = null;
		
		@Override
		protected Bitmap doInBackground (Void ... voids) {
			try {
				//Get display metrics
				DisplayMetrics metrics = ctx.getResources ().getDisplayMetrics ();
				int size = (int)(60 * metrics.density);
				int cornerSize = (int)(10 * metrics.density);
				
				//Load image and downsample
				Bitmap fullSize;
				try (InputStream in = ctx.getContentResolver ().openInputStream (contact.photoUri)) {
					fullSize = BitmapFactory.decodeStream (in);
				}
				// flatPhoto is set here on the background thread, before the rounded copy is made.
				contact.flatPhoto = ImageUtils.scaleCenterCrop (fullSize, size, size);
				fullSize.recycle ();
				
				//Round corners
				return ImageUtils.getRoundedCornerBitmap (contact.flatPhoto, cornerSize);
			} catch (Exception e) {
				e.printStackTrace ();
				return null;
			}
		}
		
		@Override
		protected void onPostExecute (Bitmap bmp) {
			//Store new bitmap in contact
			contact.photo = bmp;
			
			//Nullify loader so we can actually reload
			contact.imgLoader = null;
			
			//Notify observers if we loaded anything
			if (bmp != null)
				NotificationCenter.trigger ("ContactUpdated", contact);
		}
	}
}
