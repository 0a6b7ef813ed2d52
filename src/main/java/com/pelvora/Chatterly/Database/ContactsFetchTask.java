package com.pelvora.Chatterly.Database;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

//Async fetches all the user's contacts
public class ContactsFetchTask extends AsyncTask<Void, Void, List<Contact>> {
	//Listener interface
	public static interface Listener {
		public void complete (List<Contact> contacts);
	};
	
	Listener listener = null;
	Context ctx = null;
	
	public void setListener (Listener listener) {
		this.listener = listener;
	}
	
	public void setContext (Context ctx) {
		this.ctx = ctx;
	}

	@Override
	protected List<Contact> doInBackground (Void... params) {
		//Get cursor representing the data
		Cursor cur = ctx.getContentResolver ().query (ContactsContract.Contacts.CONTENT_URI, 
			null, 
			null, 
			null, 
			ContactsContract.Contacts.DISPLAY_NAME + " ASC");
		// If the query returns no cursor, the listener receives null.
		if (cur != null) {
			//Create return collection
			ArrayList<Contact> contacts = new ArrayList<Contact> (cur.getCount ());
			
			//Loop through cursor and store the data received
			int index_id = cur.getColumnIndex (ContactsContract.Contacts._ID);
			int index_displayName = cur.getColumnIndex (ContactsContract.Contacts.DISPLAY_NAME);
			int index_photoUri = cur.getColumnIndex (ContactsContract.Contacts.PHOTO_URI);
			String selection = ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?";
			// Matches only the contact's IM row labelled "Chatterly Tags", as saveTags writes it.
			String tagSelection = ContactsContract.CommonDataKinds.Im.CONTACT_ID + "=? AND " + ContactsContract.CommonDataKinds.Im.MIMETYPE + "=? AND " + ContactsContract.Data.DATA6 + "=?";
			while (cur.moveToNext ()) {
				//Create contact object
				Contact contact = new Contact ();
				contact.contactId = cur.getString (index_id);
				contact.displayName = cur.getString (index_displayName);
				String photoUri = cur.getString (index_photoUri);
				if (photoUri != null)
					contact.photoUri = Uri.parse (photoUri);
				
				//Fetch email addresses
				Cursor emailCur = ctx.getContentResolver ().query (ContactsContract.CommonDataKinds.Email.CONTENT_URI, 
					null, 
					selection, 
					new String[] { contact.contactId }, 
					null);
				if (emailCur != null) {
					// If the email query returns no cursor, emails stays null and getHashedEmails
					// returns null.
					contact.emails = new ArrayList<String> (emailCur.getCount ());
					while (emailCur.moveToNext ())
						contact.emails.add (emailCur.getString (emailCur.getColumnIndex (ContactsContract.CommonDataKinds.Email.DATA1)));
					emailCur.close ();
				}
				
				//Fetch tags if possible (stored as a comma separated IM entry, only the first one is read)
				Cursor tagCur = ctx.getContentResolver ().query (ContactsContract.Data.CONTENT_URI, 
					null, 
					tagSelection, 
					new String[] { contact.contactId, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE, "Chatterly Tags" }, 
					null);
				if (tagCur != null) {
					if (tagCur.moveToNext ()) {
						String tagString = tagCur.getString (tagCur.getColumnIndex (ContactsContract.CommonDataKinds.Im.DATA1));
						// "work, family" becomes "work" and "family"; an empty string gives one
						// empty tag.
						for (String s : tagString.split (","))
							contact.tags.add (s.trim ());
					}
					tagCur.close ();
				}
				
				//Add contact to return array
				contacts.add (contact);
			}
			
			//Close cursor
			cur.close ();
			
			//Return array
			return contacts;
		}
		
		//Return NULL on failure
		return null;
	}
	
	@Override
	protected void onPostExecute (List<Contact> result) {
		// Runs on the UI thread after doInBackground returns.
		if (listener != null)
			listener.complete (result);
	}
}
