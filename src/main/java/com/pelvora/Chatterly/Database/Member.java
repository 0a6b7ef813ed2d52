package com.pelvora.Chatterly.Database;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;

import com.pelvora.Chatterly.Network.NetworkRequest;
import com.pelvora.Chatterly.Security.Security;
import com.pelvora.Chatterly.Utils.ErrorUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//Represents a group member in a conversation
//Multiple addresses are supported, hence the multiple address hashes
public class Member {
	Conversation conversation = null;
	/**
	 * Stays empty unless the member was read from JSON.
	 */
	String serverId = "";
	
	List<String> addressHashes = new ArrayList<String> ();
	List<String> addresses = new ArrayList<String> ();
	
	String displayName = "";
	Contact contact = null;
	
	//Create empty
	public Member () {
	}
	
	//Create from contact
	public Member (Contact c) {
		this.contact = c;
		// The contact's emails and hashed emails must both be non-null here.
		this.addresses.addAll (c.getEmails ());
		this.addressHashes.addAll (c.getHashedEmails ());
	}
	
	//Create from JSON
	Member (Conversation c, JSONObject obj) throws JSONException {
		conversation = c;
		serverId = obj.getString ("id");
		// Keys "id", "dn" and "ah" are required; a missing one throws JSONException.
		this.displayName = obj.getString ("dn");
		
		//Read dictionary
		JSONArray arr = obj.getJSONArray ("ah");
		for (int i = 0; i < arr.length (); i++)
			addressHashes.add (arr.getString (i));
	}
	
	//Converts the object to JSON
	public JSONObject toJSONObject () throws JSONException {
		//Create object
		JSONObject o = new JSONObject ();
		// Only hashes are written; plain addresses do not survive a JSON round trip.
		o.put ("id", serverId);
		o.put ("dn", displayName);
		
		//Create dictionary
		JSONArray arr = new JSONArray ();
		for (String s : addressHashes)
			arr.put (s);
		o.put ("ah", arr);
		
		//Return object
		return o;
	}
	
	//Clears all address hashes
	public void clearHashes () {
		addressHashes.clear ();
	}
	
	//Adds a hash
	public void addHash (String hash) {
		addressHashes.add (hash);
	}
	
	//Adds an email address
	public void addEmailAddress (String addr) {
		addresses.add (addr);
		// Uses the same normalization as Contact.getHashedEmails, so hashes from both sides
		// compare equal.
		addressHashes.add (Security.md5 (addr.trim ().toLowerCase (Locale.ENGLISH)));
	}
	
	//Gets the contact object this member corresponds to
	public Contact getContact () {
		//If we already have the contact, use it. Otherwise, search
		if (contact != null)
			return contact;
		
		// The first contact sharing any hash is cached. A miss is not cached, so every call
		// searches again.
		if (Database.sharedInstance (null).getContacts () != null)
			for (Contact c : Database.sharedInstance (null).getContacts ())
				if (this.hasHash (c.getHashedEmails ()))
					return (contact = c);
		return null;
	}
	
	//Gets the display name of the group member
	public String getDisplayName () {
		// The name from the phone contact wins over the name the server sent.
		if (getContact () != null)
			return getContact ().getDisplayName ();
		return displayName;
	}
	
	//Gets the flat image loaded (non-rounded for efficiency) of the conversation member
	public Bitmap getImage (Context ctx) {
		if (getContact () == null)
			return null;
		// Starts the async load if needed; the flat image stays null until that load finishes.
		getContact ().getPreviewImage (ctx);
		return getContact ().getFlatImage ();
	}
	
	//Determines whether the member has a given email hash
	public boolean hasHash (String hash) {
		return addressHashes.contains (hash);
	}
	
	//Determines whether the member has one or more of the hashes
	public boolean hasHash (List<String> hashes) {
		// hashes must be non-null.
		for (String hash : hashes)
			if (addressHashes.contains (hash))
				return true;
		return false;
	}
	
	//Gets list of hashes that tie to the member
	public List<String> getEmailHashes () {
		return addressHashes;
	}
	
	//Gets list of member emails
	public List<String> getEmailAddresses () {
		return addresses;
	}
	
	//Gets preview image
	public Bitmap getPreviewImage (Context context) {
		if (getContact () != null)
			return getContact ().getPreviewImage (context);
		return Contact.getBlankBitmap (context);
	}
	
	//Removes the member
	public void remove (final Context ctx) {
		//Remove member from dictionary
		try {
			//Show progress dialog
			final ProgressDialog dialog = new ProgressDialog (ctx);
			dialog.setMessage ("Removing member...");
			dialog.setIndeterminate (true);
			// The dialog is dismissed in both the success and failure callbacks.
			dialog.show ();
			
			//Send member over network to be removed
			JSONObject dict = new JSONObject ();
			dict.put ("conversationId", conversation.serverId);
			dict.put ("memberId", serverId);
			NetworkRequest.send (ctx, "/removeMember", dict, new NetworkRequest.Delegate () {
				@Override
				public void success (JSONObject data) {
					dialog.dismiss ();
					// The member is removed locally only after the server confirms.
					conversation.removeMember (Member.this);
					conversation.save (ctx);
				}
				
				@Override
				public void progress (int current, int max, int downCurrent, int downMax) { }
				
				@Override
				public void failed (String error, JSONObject data) {
					dialog.dismiss ();
					ErrorUtils.showAlert (ctx, "Unable to remove member", error, null);
				}
			});
		} catch (Exception e) {
			e.printStackTrace ();
		}
	}

	public void setDisplayName(String name) {
		this.displayName = name;
	}
}
