/*
 * Runs the main screen of the app: it first sends unregistered or unverified users to other
 * activities, then builds its whole view tree in code, with a wallpaper, a header, a search bar, a
 * conversation list and round action buttons. While the activity is resumed it listens for
 * NotificationCenter events, refreshing the list and the banner that shows the oldest unread
 * message. Scrolling the list blurs the wallpaper and fades the floating controls. Camera and
 * create-conversation results come back through onActivityResult, which either hands the photo to
 * sharing or opens the new conversation.
 */
package com.pelvora.Chatterly.UI.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.pelvora.Chatterly.Database.ChatterlyApplication;
import com.pelvora.Chatterly.Database.Conversation;
import com.pelvora.Chatterly.Database.Database;
import com.pelvora.Chatterly.Database.Message;
import com.pelvora.Chatterly.Database.NotificationCenter;
import com.pelvora.Chatterly.Network.PushReceiver;
import com.pelvora.Chatterly.R;
import com.pelvora.Chatterly.UI.Drawables.RoundBackgroundDrawable;
import com.pelvora.Chatterly.UI.Drawables.SearchViewDrawable;
import com.pelvora.Chatterly.UI.Views.ConversationSelectionList;
import com.pelvora.Chatterly.UI.Views.DarkTopBottomView;
import com.pelvora.Chatterly.UI.Views.DashboardMessageView;
import com.pelvora.Chatterly.UI.Views.TopConversationIcons;
import com.pelvora.Chatterly.UI.Views.WallpaperView;
import com.pelvora.Chatterly.Utils.AlertUtils;
import com.pelvora.Chatterly.Utils.FileUtils;
import com.pelvora.Shared.AppTracker;

/**
 * Serves two delegates: NotificationCenter calls notified, and the conversation list calls the
 * conversationList methods for scrolling, selection and creation.
 */
public class Dashboard extends Activity implements NotificationCenter.NotificationDelegate, ConversationSelectionList.ConversationListDelegate {

	RelativeLayout layout = null;
	TopConversationIcons topIcons = null;
	RelativeLayout headerView = null;
	WallpaperView wallpaper = null;
	DashboardMessageView dmv = null;
	ConversationSelectionList list = null;
	TextView titleLbl = null, subtitleLbl = null;
	ImageButton settingsBtn = null, searchBtn = null, writeBtn = null, cameraBtn = null, qrScanBtn = null;
	RelativeLayout searchView = null;
	EditText searchText = null;
	ImageButton flickrBtn = null;
	/**
	 * Set when a long press on a conversation row builds the context menu, then read by the Leave
	 * item and its dialog; it is not cleared afterwards.
	 */
	Conversation contextConvo = null;

	/**
	 * Both codes pass through startActivityForResult and are told apart in onActivityResult.
	 */
	static final int REQUEST_CREATE_CONVERSATION = 1, REQUEST_CAMERA = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registration is checked before verification, and each branch returns right after
		// finish(), so none of the view fields below are created.
		if (!Database.sharedInstance(this).isRegistered()) {
			Intent i = new Intent(this, WelcomeActivity.class);
			startActivity(i);
			finish();
			return;
		}
		else if (!Database.sharedInstance(this).isVerified()) {
			Intent i = new Intent(this, WaitingVerificationActivity.class);
			startActivity(i);
			finish();
			return;
		}

		// Show initial welcome dialog
		if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("firstRun.welcome", false)) {
			AlertDialog.Builder b = AlertUtils.getStringAlertDialog(this, R.string.welcome_title, R.string.welcome_text);
			b.setPositiveButton("Add Emails", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Open linked emails activity
					Intent i = new Intent(Dashboard.this, LinkedEmailsActivity.class);
					startActivity(i);
				}
			});
			b.show();

            SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
            e.putBoolean("firstRun.welcome", true);
            e.apply();
		}

        AppTracker.sharedInstance(this).updateSales();

		doPushCheck();

		// The dashboard layout, which has all of the views
		layout = new RelativeLayout(this);
		setContentView(layout);

		// Wallpaper view
		wallpaper = new WallpaperView(this);
		wallpaper.setBlurLevel(0);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layout.addView(wallpaper, lp);

		// Dark gradients at the top and bottom 
		DarkTopBottomView gradientView = new DarkTopBottomView(this);
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layout.addView(gradientView, lp);

		// Gives each view its own id, starting at 1, so RelativeLayout rules such as BELOW,
		// ALIGN_TOP and RIGHT_OF can name siblings; a view must get its id before any rule refers
		// to it.
		int idCtr = 1;
		
		// The "Chatterly" header at the top
		titleLbl = new TextView(this);
		titleLbl.setId(idCtr++);
		titleLbl.setText("Chatterly");
		titleLbl.setTextColor(Color.WHITE);
		titleLbl.setShadowLayer(2, 0, 1, Color.BLACK);
		titleLbl.setTextSize(26);
		titleLbl.setPadding(0, 10, 0, 2);
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layout.addView(titleLbl, lp);
		
		// The "private you" text appearing above the conversations overlay
		subtitleLbl = new TextView(this);
		subtitleLbl.setId(idCtr++);
		subtitleLbl.setText("The private you");
		subtitleLbl.setTextColor(Color.GRAY);
		subtitleLbl.setShadowLayer(2, 0, 1, Color.BLACK);
		subtitleLbl.setTextSize(17);
		subtitleLbl.setPadding(0, 2, 0, 14);
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.BELOW, titleLbl.getId());
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layout.addView(subtitleLbl, lp);
		
		// Settings button which appears above the header
		settingsBtn = new ImageButton(this);
		settingsBtn.setId(idCtr++);
		settingsBtn.setImageResource(R.drawable.settings_icon);
		settingsBtn.setBackground(null);
		settingsBtn.setPadding(20, 0, 0, 0);
		settingsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Dashboard.this, SettingsActivity.class));
			}
		});
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Aligning to the top of the title and the bottom of the subtitle lets the button span the
		// height of both header lines.
		lp.addRule(RelativeLayout.ALIGN_TOP, titleLbl.getId());
		lp.addRule(RelativeLayout.ALIGN_BOTTOM, subtitleLbl.getId());
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layout.addView(settingsBtn, lp);
		
		// The search button which appears above the header
		searchBtn = new ImageButton(this);
		searchBtn.setId(idCtr++);
		searchBtn.setImageResource(R.drawable.ic_search);
		searchBtn.setBackground(null);
		searchBtn.setPadding(0, 0, 20, 0);
		searchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSearch();
			}
		});
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_TOP, titleLbl.getId());
		lp.addRule(RelativeLayout.ALIGN_BOTTOM, subtitleLbl.getId());
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layout.addView(searchBtn, lp);
		
		// The search view that pops up when the user presses the search button
		searchView = new RelativeLayout(this);
		searchView.setId(idCtr++);
		searchView.setBackground(new SearchViewDrawable());
		searchView.setVisibility(View.INVISIBLE);
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.setMargins(80, 20, 80, 20);
		layout.addView(searchView, lp);
		
		ImageView iv = new ImageView(this);
		iv.setId(idCtr++);
		iv.setImageResource(R.drawable.ic_search_small);
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		searchView.addView(iv, lp);
		
		searchText = new EditText(this);
		searchText.setId(idCtr++);
		searchText.setBackground(null);
		searchText.setTextColor(Color.WHITE);
		searchText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
		searchText.addTextChangedListener(new TextWatcher() {
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) { searchTextChanged(); }
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void afterTextChanged(Editable s) {}
		});
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		lp.addRule(RelativeLayout.RIGHT_OF, iv.getId());
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		searchView.addView(searchText, lp);
		
		// Set up the header of the conversations view
		headerView = new RelativeLayout(this);
		
		topIcons = new TopConversationIcons(this);
		topIcons.setId(idCtr++);
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		headerView.addView(topIcons, lp);

		list = new ConversationSelectionList(this);
		list.setId(idCtr++);
		list.setDelegate(this);
		list.setHeader(headerView);
		list.setShowInviteAll(true);
		list.setShowTags(true);
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.BELOW, subtitleLbl.getId());
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layout.addView(list, lp);
		
		// With this registration a long press on a row calls onCreateContextMenu with the list
		// view as v.
		registerForContextMenu(list.getListView());
		
		dmv = new DashboardMessageView(this);
		dmv.setId(idCtr++);
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		lp.setMargins(20, 20, 20, 20);
		layout.addView(dmv, lp);

		// flickrBtn receives layout params but is not added here; wallpaperCheck adds or removes
		// it depending on the wallpaper preference.
		flickrBtn = new ImageButton(this);
		flickrBtn.setId(idCtr++);
		flickrBtn.setBackground(null);
		flickrBtn.setImageResource(R.drawable.ic_flickr);
		flickrBtn.setVisibility(View.GONE);
		flickrBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Dashboard.this, FlickrActivity.class);
				startActivity(i);
			}
		});
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.addRule(RelativeLayout.BELOW, settingsBtn.getId());
		lp.setMargins(10, 0, 0, 0);
		flickrBtn.setLayoutParams(lp);
		
		writeBtn = new ImageButton(this);
		writeBtn.setId(idCtr++);
		writeBtn.setBackground(new RoundBackgroundDrawable());
		writeBtn.setImageResource(R.drawable.ic_pencil);
		writeBtn.setPadding(20, 20, 20, 20);
		writeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				writeBtnPressed();
			}
		});
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.BELOW, searchBtn.getId());
		lp.setMargins(10, 10, 10, 10);
		layout.addView(writeBtn, lp);
		
		cameraBtn = new ImageButton(this);
		cameraBtn.setId(idCtr++);
		cameraBtn.setBackground(new RoundBackgroundDrawable());
		cameraBtn.setImageResource(R.drawable.ic_camera);
		cameraBtn.setPadding(20, 20, 20, 20);
		cameraBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cameraBtnPressed();
			}
		});
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.BELOW, writeBtn.getId());
		lp.setMargins(10, 10, 10, 10);
		layout.addView(cameraBtn, lp);
		
		qrScanBtn = new ImageButton(this);
		qrScanBtn.setId(idCtr++);
		qrScanBtn.setBackground(new RoundBackgroundDrawable());
		qrScanBtn.setImageResource(R.drawable.ic_qr);
		qrScanBtn.setPadding(20, 20, 20, 20);
		qrScanBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				qrScanBtnPressed();
			}
		});
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.BELOW, cameraBtn.getId());
		lp.setMargins(10, 10, 10, 10);
		layout.addView(qrScanBtn, lp);

		// Removing a view leaves the field set, so the scroll handler can still change its alpha
		// and visibility while it is detached.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
			layout.removeView(qrScanBtn);
		
		// Remove the writeBtn, cameraBtn and qrScanBtn if there is not enough space for them
		final View content = findViewById(android.R.id.content);
		content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
                content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				if (list.getBottom() < 600) {
					layout.removeView(writeBtn);
					layout.removeView(cameraBtn);
					layout.removeView(qrScanBtn);
				}
			}
		});
		
		// Force a contact sync
		Database.sharedInstance(this).getContacts(true);
	}
	
	/**
	 * Brings the item at adapter position 1 to the top of the list with no offset.
	 */
	void writeBtnPressed() {
		// Just scroll down to where the compose box is
		list.getListView().smoothScrollToPositionFromTop(1, 0);
	}
	
	void cameraBtnPressed() {
		// Show camera app to create a photo
		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The temp file is created before the check for a camera app. onActivityResult reads it
		// back through getLastTempPhotoFile, so the two calls must refer to the same file.
		i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(FileUtils.createTempPhotoFile()));
		if (i.resolveActivity(getPackageManager()) == null)
			Toast.makeText(this, "There doesn't seem to be a camera app installed.", Toast.LENGTH_LONG).show();
		else
			startActivityForResult(i, REQUEST_CAMERA);
	}
	
	void qrScanBtnPressed() {
		startActivity(new Intent(this, QRScanActivity.class));
	}
	
	/**
	 * Shows the flickr button only when the preference is on and WallpaperView has a non-null
	 * stream. The getParent checks keep the button from being added twice, which addView would
	 * reject, and from removing a view that is not attached.
	 */
	void wallpaperCheck() {
		boolean flickr = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ui.flickrWallpaper", false);

		if (flickr && WallpaperView.getFlickrStream() != null) {
			// Flickr is enabled, but is it actually linked?
			if (flickrBtn.getParent() == null)
				layout.addView(flickrBtn);
		}
		else if (flickrBtn.getParent() != null)
			layout.removeView(flickrBtn);
	}
	
	/**
	 * Hides the header controls, detaches the list header and refreshes the list, so the results
	 * appear where the header was; the first-run hint and the analytics event follow.
	 */
	void showSearch() {
		titleLbl.setVisibility(View.INVISIBLE);
		subtitleLbl.setVisibility(View.INVISIBLE);
		settingsBtn.setVisibility(View.INVISIBLE);
		searchBtn.setVisibility(View.INVISIBLE);
		searchView.setVisibility(View.VISIBLE);
		searchText.requestFocus();
		list.setHeader(null);

		list.refreshList();

        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("firstRun.search", false)) {
            AlertUtils.getStringAlertDialog(this, R.string.firstrun_search_title, R.string.firstrun_search_text).show();
            SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
            e.putBoolean("firstRun.search", true);
            e.apply();
        }

        Tracker t = ChatterlyApplication.getTracker(this);
        t.send(new HitBuilders.EventBuilder().setCategory("usage").setAction("search").setLabel("Open Search").build());
    }
	
	/**
	 * Clearing the text fires the TextWatcher, which sets an empty search query before the header
	 * is put back and the list refreshed.
	 */
	void hideSearch() {
		searchView.setVisibility(View.INVISIBLE);
		searchText.setText("");
		titleLbl.setVisibility(View.VISIBLE);
		subtitleLbl.setVisibility(View.VISIBLE);
		settingsBtn.setVisibility(View.VISIBLE);
		searchBtn.setVisibility(View.VISIBLE);
		list.setHeader(headerView);
		list.refreshList();
	}
	
	/**
	 * Called on every text change, so the list filters as the user types.
	 */
	void searchTextChanged() {
		list.setSearchQuery(this, searchText.getText().toString());
	}
	
	/**
	 * Back closes search first, and leaves the activity only when search is not open.
	 */
	@Override
	public void onBackPressed() {
		// Check if we are on the search screen or not
		if (searchView.getVisibility() == View.VISIBLE) {
			// Return to the home screen
			hideSearch();
		}
		else
			super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Registering here and unregistering in onPause means notifications are handled only while
		// the activity is in the foreground. The registrations come before sync, so any
		// notification the sync posts can reach this activity.
		NotificationCenter.register("DatabaseUpdated", this);
		NotificationCenter.register("ConversationUpdated", this);
		NotificationCenter.register("MessageUpdated", this);
		NotificationCenter.register("AppNoLongerRegistered", this);
		NotificationCenter.register("WallpaperStateChanged", this);
		Database.sharedInstance(this).sync();

		doPushCheck();
		
		topIcons.refresh();
		
		refreshList();
		wallpaperCheck();

        Tracker t = ChatterlyApplication.getTracker(this);
        t.setScreenName("Dashboard");
        t.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	protected void onPause() {
		super.onPause();
		NotificationCenter.unregister(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// onOptionsItemSelected matches these items by their title text, so the strings in both
		// places must stay identical.
		menu.add("Create Conversation");
		menu.add("Settings");
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getTitle().equals("Settings")) {
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		}
		else if (item.getTitle().equals("Create Conversation")) {
			Intent i = new Intent(this, CreateConversationActivity.class);
			startActivityForResult(i, REQUEST_CREATE_CONVERSATION);
			return true;
		}
		else
			return super.onOptionsItemSelected(item);
	}

	/**
	 * Registration runs on an AsyncTask because gcm.register blocks. onPostExecute runs on the
	 * main thread and calls sync whether or not a token was obtained.
	 */
	void doPushCheck() {
		// If there is no push token yet and Play Services are available, register for GCM
		if (Database.sharedInstance(this).getPushToken() == null && PushReceiver.checkPlayServices(this)) {

			final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						String regid = gcm.register("YOUR_GCM_SENDER_ID");

						// A null or empty id leaves the stored token null, so the next
						// doPushCheck, in onResume or onCreate, tries again.
						if (regid == null || regid.isEmpty())
							return null;

						Database.sharedInstance(null).setPushToken(regid);
					} catch (Exception e) { e.printStackTrace(); }

					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					Database.sharedInstance(null).sync();
				}
			}.execute();
		}
	}

	@Override
	public void notified(String name, Object data) {
		if (name.equals("DatabaseUpdated") ||
			name.equals("ConversationUpdated") ||
			name.equals("MessageUpdated"))
			
			refreshList();
		else if (name.equals("AppNoLongerRegistered")) {
			Intent i = new Intent(this, WelcomeActivity.class);
			startActivity(i);
			finish();
		}
		else if (name.equals("WallpaperStateChanged")) {
			wallpaperCheck();
		}
	}
	
	/**
	 * Walks every message of every conversation and keeps the unread one with the earliest date.
	 * Because the test is a strict after, a tie keeps the message found first. For example, with
	 * unread messages at 10:00 and 9:00, the 9:00 one is kept.
	 */
	public void refreshList() {
		// We will show the oldest unread message in the dashboard
		Message unread = null;
		
		for (Conversation c : Database.sharedInstance(this).getConversations())
			for (Message m : c.getMessages())
				if (!m.isRead() && (unread == null || unread.getDate().after(m.getDate())))
					unread = m;
		
		if (unread == null) {
			// Nothing unread. Hide the dashboard message view
			dmv.setVisibility(View.GONE);
		}
		else {
			dmv.setVisibility(View.VISIBLE);
			dmv.setMessage(unread);
		}
	}
	
	@Override
	public void conversationListOnScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Returns early when there are no rows yet or the wallpaper is not built, since the
		// calculation reads the first child.
		if (view == null || wallpaper == null || view.getChildAt(0) == null) return;

		// The blur starts at 1 for when the first row is scrolled off screen; that doubles to 2
		// and is clamped back to 1.
		float blur = 1;

		if (view.getFirstVisiblePosition() == 0) {
			// Make the wallpaper view blur itself out
			int top = view.getChildAt(0).getTop(); // Should be negative

			// Example: the first row's top is at -300 and the list is 1000 tall, so the blur is
			// 0.3, doubled to 0.6. The controls then get an alpha of 0.4, and at a top of -500 the
			// blur reaches 1.
			blur = (float)top / (float)(view.getMeasuredHeight());
			blur = -blur;
		}

		blur *= 2.f;

		// When the header is detached, the wallpaper stays fully blurred whatever the scroll
		// position is.
		if (headerView.getParent() == null)
			blur = 1.f;

		if (blur > 1.f)
			blur = 1.f;

		// When fully blurred, the faded controls are also made invisible so they stop taking taps.
		boolean completeBlur = blur >= 1.f;

		wallpaper.setBlurLevel(blur);

		dmv.setAlpha(1.f - blur);

		flickrBtn.setAlpha(1.f - blur);
		flickrBtn.setVisibility(completeBlur ? View.INVISIBLE : View.VISIBLE);

		writeBtn.setAlpha(1.f - blur);
		writeBtn.setVisibility(completeBlur ? View.INVISIBLE : View.VISIBLE);

		cameraBtn.setAlpha(1.f - blur);
		cameraBtn.setVisibility(completeBlur ? View.INVISIBLE : View.VISIBLE);

		qrScanBtn.setAlpha(1.f - blur);
		qrScanBtn.setVisibility(completeBlur ? View.INVISIBLE : View.VISIBLE);
	}

	@Override
	public void conversationListOnScrollStateChanged(AbsListView view, int scrollState) {
		// Runs only when scrolling stops with the first row showing. If that row's top is above
		// the list's top, scrollTo(0, 0) resets the view's own scroll offset. Otherwise a scroll
		// offset between half and the full height is pushed to the full height: for example, with
		// a height of 1000, a scrollY of 600 becomes 1000.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && view.getFirstVisiblePosition() <= 0) {
			// Reject the list's position if it is past 0.5. If it isn't, allow it to stay
			int pos = view.getChildAt(0).getTop();

			if (pos < 0 && pos < (view.getMeasuredHeight() / 2))
				view.scrollTo(0, 0);
			else {
				if (view.getScrollY() >= view.getMeasuredHeight() / 2 && view.getScrollY() < view.getMeasuredHeight())
					view.scrollTo(0, view.getMeasuredHeight());
			}
		}
	}

	@Override
	public void conversationListConversationSelected(Conversation convo) {
		convo.showConversation(this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (v == list.getListView()) {
			// The row under the long press is looked up by its adapter position. Only Conversation
			// rows get the Leave item; other rows add nothing beyond what super adds.
			AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)menuInfo;
			Object obj = list.getListView().getItemAtPosition(acmi.position);
			
			if (Conversation.class.isAssignableFrom(obj.getClass())) {
				contextConvo = (Conversation)obj;
				menu.setHeaderTitle(contextConvo.getDisplayName());
				menu.add("Leave");
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Choosing Leave only shows the confirmation dialog, and the method still returns true.
		// Owners see a warning that leaving deletes the conversation. Cancel has a null listener,
		// so it just closes the dialog.
		if (contextConvo != null && item.getTitle().equals("Leave")) {
			// Let this conversation die
			AlertDialog.Builder bld = new AlertDialog.Builder(this);
			bld.setTitle("Leave " + contextConvo.getDisplayName() + "?");
			bld.setMessage(contextConvo.isOwner() ? 
					"You created this conversation. If you leave it, it will be deleted. Are you sure you want to leave this conversation?" :
					"Are you sure you want to leave this conversation?");
			bld.setNeutralButton("Cancel", null);
			bld.setNegativeButton("Leave", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Reads contextConvo when the button is tapped, so it acts on the conversation
					// from the most recent context menu.
					contextConvo.leave(Dashboard.this);
				}
			});
			bld.show();
		}
		else
			return super.onContextItemSelected(item);
		
		return true;
	}

	@Override
	public void conversationListCreateNewConversation() {
		Intent i = new Intent(this, CreateConversationActivity.class);
		startActivityForResult(i, REQUEST_CREATE_CONVERSATION);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK, including a cancelled camera, are ignored for both request
		// codes.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_CAMERA) {
				// Send this photo as a new photo
				final Uri uri = Uri.fromFile(FileUtils.getLastTempPhotoFile());

				// Notify to add to the gallery
				Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				mediaScanIntent.setData(uri);
				sendBroadcast(mediaScanIntent);

				Intent i = new Intent(this, ShareActivity.class);
				i.setClipData(ClipData.newUri(null, "Photo from camera", uri));
				startActivity(i);
			}
			else if (requestCode == REQUEST_CREATE_CONVERSATION) {
				// The id comes from the result extra and defaults to 0 when it is missing. A
				// lookup that returns null shows a toast instead of opening anything.
				Conversation convo = Database.sharedInstance(this).getConversation(data.getIntExtra("localConversationId", 0));
				
				if (convo == null)
					Toast.makeText(this, "There was a problem creating the conversation", Toast.LENGTH_SHORT).show();
				else
					convo.showConversation(Dashboard.this);
			}
		}
	}

}
