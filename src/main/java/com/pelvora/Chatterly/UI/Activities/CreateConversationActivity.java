/*
 * Builds a form for a new conversation and gathers members into a list that skips repeats, while a
 * label shows who is in it. Members come from a typed email, a picked contact, or every contact of
 * a tag chosen in TagPicker, whose result arrives in onActivityResult. Create turns the form and
 * the list into a conversation, stores it in the database and returns its id to the caller.
 */
package com.pelvora.Chatterly.UI.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvora.Chatterly.Database.Contact;
import com.pelvora.Chatterly.Database.Conversation;
import com.pelvora.Chatterly.Database.Database;
import com.pelvora.Chatterly.Database.Member;
import com.pelvora.Chatterly.UI.Views.SimpleTableView;
import com.pelvora.Chatterly.Utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen for a new conversation: title, optional password, public flag and members from contacts,
 * typed emails or a whole tag. Returns the new conversation's localConversationId.
 */
public class CreateConversationActivity extends Activity {
	
	/**
	 * Request code for TagPicker; onActivityResult only acts on results that carry it.
	 */
	static final int REQUEST_TAG = 1;
	
	EditText titleField = null, passwordField = null, emailField = null;
	Button publicBtn = null;
	TextView membersLabel = null;
	/**
	 * Flipped by the Public button, whose text is kept in step with it; create() reads it.
	 */
	boolean isPublic = false;
	/**
	 * Members chosen so far, in the order added; addMember keeps out repeats and create() hands
	 * each one to the new conversation.
	 */
	ArrayList<Member> members = new ArrayList<>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SimpleTableView table = new SimpleTableView(this);
		setContentView(table);
		
		table.addHeader("Title");
		titleField = table.addInputFieldRow("", "Untitled Conversation");
		
		table.addHeader("Password");
		passwordField = table.addInputFieldRow("", "No password");
		passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		table.addFooter("With a password, the messages can only be read by members who enter it.");
		
		publicBtn = table.addButtonRow("Public: No", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isPublic = !isPublic;
				publicBtn.setText(isPublic ? "Public: Yes" : "Public: No");
			}
		});
		table.addFooter("Anyone can find a public conversation by searching for its title.");
		
		table.addHeader("Members");
		membersLabel = table.addLabelRow("No members yet");
		emailField = table.addInputFieldRow("", "Email address");
		emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		table.addButtonRow("Add Email", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addEmail();
			}
		});
		table.addButtonRow("Add Contact", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseContact();
			}
		});
		table.addButtonRow("Add Tag", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(CreateConversationActivity.this, TagPicker.class), REQUEST_TAG);
			}
		});
		
		table.addButtonRow("Create Conversation", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				create();
			}
		});
	}
	
	/**
	 * Only a valid email, after trimming, becomes a member. The field is cleared only on success,
	 * so a bad entry stays for editing.
	 */
	void addEmail() {
		String email = emailField.getText().toString().trim();
		if (!StringUtils.isValidEmail(email)) {
			Toast.makeText(this, "Please enter a valid email address.", Toast.LENGTH_SHORT).show();
			return;
		}
		Member m = new Member();
		m.addEmailAddress(email);
		addMember(m);
		emailField.setText("");
	}
	
	/**
	 * A new member is checked against each listed one by its email hashes (Member.hasHash); on a
	 * match it is dropped and the label is left unchanged.
	 */
	void addMember(Member m) {
		// The same person is added once
		for (Member other : members)
			if (other.hasHash(m.getEmailHashes()))
				return;
		members.add(m);
		
		// The label is rebuilt from the whole list: a member tied to a contact shows its display
		// name, and one added by email shows its first address, joined with ", ".
		StringBuilder sb = new StringBuilder();
		for (Member other : members)
			sb.append(sb.length() > 0 ? ", " : "").append(other.getContact() != null ? other.getDisplayName() : other.getEmailAddresses().get(0));
		membersLabel.setText(sb.toString());
	}
	
	/**
	 * Contacts without any email address are skipped silently, both when picked and when they come
	 * from a tag.
	 */
	void addContact(Contact c) {
		if (c.getEmails().size() > 0)
			addMember(new Member(c));
	}
	
	void chooseContact() {
		pickContact(this, "Add Contact", new ContactPicked() {
			@Override
			public void picked(Contact c) {
				addContact(c);
			}
		});
	}
	
	interface ContactPicked {
		void picked(Contact c);
	}
	
	// Lets the user pick one of the phone's contacts from a list
	static void pickContact(final Context ctx, String title, final ContactPicked listener) {
		final List<Contact> contacts = Database.sharedInstance(ctx).getContacts();
		if (contacts == null || contacts.size() == 0) {
			Toast.makeText(ctx, "No contacts found.", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// names[i] is the display name of contacts.get(i), so the position passed as which maps
		// straight back to the contact.
		String[] names = new String[contacts.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = contacts.get(i).getDisplayName();
		
		AlertDialog.Builder b = new AlertDialog.Builder(ctx);
		b.setTitle(title);
		b.setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.picked(contacts.get(which));
			}
		});
		// Cancel has no listener, so closing the dialog picks nobody.
		b.setNegativeButton("Cancel", null);
		b.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful TagPicker result is used. Its "tag" extra selects the contacts, and
		// each goes through addContact, so contacts without email and people already listed are
		// skipped.
		if (requestCode == REQUEST_TAG && resultCode == RESULT_OK) {
			for (Contact c : Database.sharedInstance(this).getContactsWithTag(data.getStringExtra("tag")))
				addContact(c);
		}
	}
	
	void create() {
		// The title is trimmed, but the password is taken as typed, so leading or trailing spaces
		// are part of it.
		Conversation convo = Conversation.createConversation(titleField.getText().toString().trim(), passwordField.getText().toString(), isPublic);
		for (Member m : members)
			convo.addMember(m);
		// The conversation is stored only after every member has been added to it.
		Database.sharedInstance(this).addConversation(convo);
		
		Intent i = new Intent();
		// The caller gets the id under "localConversationId" with RESULT_OK. Backing out without
		// creating leaves the default cancelled result.
		i.putExtra("localConversationId", convo.getConvoId());
		setResult(RESULT_OK, i);
		finish();
	}
}
