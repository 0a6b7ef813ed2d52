/*
 * Lets the user choose which stored contacts get an email invite to Chatterly. Every contact
 * starts selected. inviteContacts holds the current selection, and refresh rebuilds the list from
 * the database, checking each row found in that set. Row taps and the "Select All" and "Select
 * None" menu items change the set and then refresh. "Send" turns the selection into Member objects
 * for EmailUtils and closes the screen once at least one email has gone out.
 */
package com.pelvora.Chatterly.UI.Activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.pelvora.Chatterly.Database.ChatterlyApplication;
import com.pelvora.Chatterly.Database.Contact;
import com.pelvora.Chatterly.Database.Database;
import com.pelvora.Chatterly.Database.Member;
import com.pelvora.Chatterly.Database.NotificationCenter;
import com.pelvora.Chatterly.R;
import com.pelvora.Chatterly.UI.Views.DarkTopBottomView;
import com.pelvora.Chatterly.UI.Views.ItemListAdapter;
import com.pelvora.Chatterly.UI.Views.ListItem;
import com.pelvora.Chatterly.UI.Views.WallpaperView;
import com.pelvora.Chatterly.Utils.AlertUtils;
import com.pelvora.Chatterly.Utils.EmailUtils;

import java.util.ArrayList;

public class InviteContactPicker extends Activity implements NotificationCenter.NotificationDelegate, AdapterView.OnItemClickListener
{
	/**
	 * The adapter holds one row per database contact, and inviteContacts holds the checked subset;
	 * membership is tested with contains, so it follows Contact's equals.
	 */
	ItemListAdapter listAdapter = new ItemListAdapter();
	ArrayList<Contact> inviteContacts = new ArrayList<>();

	@SuppressWarnings("NullableProblems")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		//show firstrun dialog if needed
		if (! PreferenceManager.getDefaultSharedPreferences(this).getBoolean("firstRun.inviteAll", false))
		{
			// The flag is saved straight after show rather than on dismiss, so the dialog appears
			// at most once even if the user leaves without closing it.
			AlertUtils.getStringAlertDialog(this, R.string.firstrun_inviteall_title, R.string.firstrun_inviteall_text).show();

			SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
			e.putBoolean("firstRun.inviteAll", true);
			e.apply();
		}


		RelativeLayout layout = new RelativeLayout(this);
		setContentView(layout);

		int id = 1;

		{
			WallpaperView wallpaper = new WallpaperView(this);
			wallpaper.setBlurLevel(1.0f);
			wallpaper.setId(id++);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layout.addView(wallpaper, params);

			DarkTopBottomView darkOverlay = new DarkTopBottomView(this);
			darkOverlay.setId(id++);
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layout.addView(darkOverlay, params);


			// The list is added last so it draws above the blurred wallpaper and the dark overlay,
			// which both fill the whole layout.
			ListView list = new ListView(this);
			list.setId(id++);
			list.setAdapter(listAdapter);
			list.setOnItemClickListener(this);

			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			layout.addView(list, params);
		}

		//all contacts are selected by default
		inviteContacts.addAll(Database.sharedInstance(this).getContacts());
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		NotificationCenter.register("ContactUpdated", this);
		// onResume follows onCreate, so this first refresh already sees the selection filled at
		// the end of onCreate and shows every row checked.
		refresh();

		//Google Analytics
		ChatterlyApplication.getTracker(this).setScreenName("Invite Contacts to Chatterly");
		ChatterlyApplication.getTracker(this).send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		NotificationCenter.unregister(this);
	}

	void refresh()
	{
		listAdapter.clear();

		for (Contact c : Database.sharedInstance(this).getContacts())
		{
			// A contact in inviteContacts is shown checked.
			listAdapter.add(new ListItem(c, (inviteContacts.contains(c) ? ListItem.FLAG_CHECKED : 0)));
		}

		listAdapter.notifyDataSetChanged();
	}

	@SuppressWarnings("NullableProblems")
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		MenuItem item = menu.add("Send");
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		menu.add("Select All");

		menu.add("Select None");


		return true;
	}

	@SuppressWarnings("NullableProblems")
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items are matched by their title strings, so these literals must stay identical to the
		// ones added in onCreateOptionsMenu.
		if (item.getTitle().equals("Select All"))
		{
			inviteContacts.clear();
			inviteContacts.addAll(Database.sharedInstance(this).getContacts());
			refresh();
		}
		else if (item.getTitle().equals("Select None"))
		{
			inviteContacts.clear();
			refresh();
		}
		else if (item.getTitle().equals("Send"))
		{
			// With "Select None" the list is empty and EmailUtils gets no members; whether the
			// screen closes then rests only on the count EmailUtils reports.
			ArrayList<Member> members = new ArrayList<>(inviteContacts.size());

			for (Contact c : inviteContacts)
			{
				Member m = new Member(c);
				members.add(m);
			}

			EmailUtils.inviteMembersToChatterly(this, members, null, new EmailUtils.InviteMemberDelegate() {
				@Override
				public void inviteComplete(int numEmailsSent)
				{
					// The picker stays open when no email was sent, so the user can change the
					// selection and try again.
					if (numEmailsSent > 0) InviteContactPicker.this.finish();
				}
			});
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public void notified(String notification, Object data)
	{
		if (notification.equals("ContactUpdated"))
		{
			// This only redraws the current rows and does not rebuild them, so the row set is not
			// re-read from the database here.
			listAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Tapping a row toggles that contact in the selection, and refresh then rebuilds every row
		// so its check mark matches.
		Contact c = (Contact)parent.getAdapter().getItem(position);

		if (inviteContacts.contains(c))
			inviteContacts.remove(c);
		else
			inviteContacts.add(c);

		refresh();
	}
}
