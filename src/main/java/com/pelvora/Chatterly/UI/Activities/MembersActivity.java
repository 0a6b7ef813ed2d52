/*
 * Loads one conversation by the "cId" extra and lists its members. The list is rebuilt from the
 * conversation whenever the screen resumes, and whenever one of four notifications arrives while
 * it is in front. The options menu invites a typed email or a picked contact through
 * Conversation.inviteMembers. A long press on a member opens a context menu whose Remove calls
 * Member.remove. Without a matching conversation the screen closes at once.
 */
package com.pelvora.Chatterly.UI.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.pelvora.Chatterly.Database.Contact;
import com.pelvora.Chatterly.Database.Conversation;
import com.pelvora.Chatterly.Database.Database;
import com.pelvora.Chatterly.Database.Member;
import com.pelvora.Chatterly.Database.NotificationCenter;
import com.pelvora.Chatterly.UI.Views.ItemListAdapter;
import com.pelvora.Chatterly.UI.Views.ListItem;
import com.pelvora.Chatterly.Utils.StringUtils;

/**
 * Lists the members of the conversation whose server id is in the "cId" extra. Members are invited
 * by email or from contacts, and removed with a long press.
 */
public class MembersActivity extends Activity implements NotificationCenter.NotificationDelegate {
	
	/**
	 * Set in onCreate. The early finish there keeps the later callbacks from running without it.
	 */
	Conversation conversation = null;
	ListView list = null;
	ItemListAdapter listAdapter = new ItemListAdapter();
	/**
	 * The long-pressed member, saved when the context menu is built, because onContextItemSelected
	 * only gets the menu item.
	 */
	Member contextMember = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		conversation = Database.sharedInstance(this).getConversation(getIntent().getStringExtra("cId"));
		if (conversation == null) {
			Toast.makeText(this, "Unable to find conversation", Toast.LENGTH_SHORT).show();
			finish();
			// Returning here skips building the list.
			return;
		}
		
		setTitle("Members");
		list = new ListView(this);
		list.setBackgroundColor(0xFF303030);
		list.setAdapter(listAdapter);
		registerForContextMenu(list);
		setContentView(list);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registration lasts only while the screen is resumed; onPause unregisters all four at
		// once, so a paused screen never refreshes.
		NotificationCenter.register("MemberAdded", this);
		NotificationCenter.register("MemberRemoved", this);
		NotificationCenter.register("DatabaseUpdated", this);
		NotificationCenter.register("ConversationUpdated", this);
		refresh();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		NotificationCenter.unregister(this);
	}
	
	@Override
	public void notified(String name, Object data) {
		// The name and data are ignored: any of the four notifications rebuilds the whole list.
		refresh();
	}
	
	void refresh() {
		// Clearing first means each refresh starts from scratch, so removed members disappear and
		// repeated calls never duplicate rows.
		listAdapter.clear();
		for (Member m : conversation.getMembers())
			listAdapter.add(new ListItem(m));
		listAdapter.notifyDataSetChanged();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("Invite by Email");
		menu.add("Invite Contact");
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items are matched by their title text, so a title changed in onCreateOptionsMenu must be
		// changed here too; other items go to the superclass.
		if (item.getTitle().equals("Invite by Email"))
			inviteByEmail();
		else if (item.getTitle().equals("Invite Contact"))
			inviteContact();
		else
			return super.onOptionsItemSelected(item);
		return true;
	}
	
	void inviteByEmail() {
		final EditText field = new EditText(this);
		field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		field.setHint("Email address");
		
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle("Invite by Email");
		b.setView(field);
		b.setNegativeButton("Cancel", null);
		b.setPositiveButton("Invite", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String email = field.getText().toString().trim();
				// An invalid address only shows a toast and nothing is invited. The dialog still
				// closes, because the positive button dismisses it.
				if (!StringUtils.isValidEmail(email)) {
					Toast.makeText(MembersActivity.this, "Please enter a valid email address.", Toast.LENGTH_SHORT).show();
					return;
				}
				Member m = new Member();
				m.addEmailAddress(email);
				conversation.inviteMembers(MembersActivity.this, m);
			}
		});
		b.show();
	}
	
	void inviteContact() {
		CreateConversationActivity.pickContact(this, "Invite Contact", new CreateConversationActivity.ContactPicked() {
			@Override
			public void picked(Contact c) {
				// A contact without email cannot be invited; otherwise the whole contact is
				// invited as one member.
				if (c.getEmails().size() == 0)
					Toast.makeText(MembersActivity.this, "This contact has no email address.", Toast.LENGTH_SHORT).show();
				else
					conversation.inviteMembers(MembersActivity.this, new Member(c));
			}
		});
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The adapter item at the pressed position is cast to Member, and its name becomes the
		// menu title.
		contextMember = (Member) listAdapter.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
		menu.setHeaderTitle(contextMember.getDisplayName());
		menu.add("Remove");
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// contextMember is not cleared afterwards, so it points at the last long-pressed member
		// until the next context menu replaces it.
		if (contextMember != null && item.getTitle().equals("Remove")) {
			contextMember.remove(this);
			return true;
		}
		return super.onContextItemSelected(item);
	}
}
