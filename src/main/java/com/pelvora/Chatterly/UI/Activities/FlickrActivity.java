/*
 * Shows the state of the Flickr image stream that WallpaperView exposes through its static
 * getFlickrStream, and lets the user open the last image, pick an update interval or start an
 * update at once. onCreate builds every view in code and keeps the ones that change in fields.
 * refresh reads the stream and fills those views. It runs on each resume and whenever a
 * "WallpaperStateChanged" notification arrives while the activity is registered. The button
 * handlers check for a null stream first, because a null stream means Flickr is disabled.
 */
package com.pelvora.Chatterly.UI.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvora.Chatterly.Database.NotificationCenter;
import com.pelvora.Chatterly.R;
import com.pelvora.Chatterly.UI.Views.WallpaperView;

public class FlickrActivity extends Activity implements NotificationCenter.NotificationDelegate
{
	/**
	 * These five views are created in onCreate and written by refresh, so refresh needs onCreate
	 * to have run first; the lifecycle guarantees this because onResume, which calls refresh,
	 * always follows onCreate.
	 */
	TextView imgName = null;
	TextView authorName = null;
	Button openBtn = null;
	Button updateBtn = null;
	TextView wifiMsg = null;

	@SuppressWarnings("NullableProblems")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		RelativeLayout layout = new RelativeLayout(this);
		setContentView(layout);

		// RelativeLayout rules such as BELOW and RIGHT_OF refer to sibling ids, so each view takes
		// the next value: the header image gets 1, the first row 2, its label 3, imgName 4, and so
		// on up to updateBtn at 11.
		int id = 1;

		{
			ImageView iv = new ImageView(this);
			iv.setId(id++);
			iv.setImageResource(R.drawable.ic_flickr_header);
			iv.setPadding(20, 20, 20, 20);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			layout.addView(iv, params);

			RelativeLayout row = new RelativeLayout(this);
			row.setId(id++);
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.BELOW, iv.getId());
			layout.addView(row, params);

			TextView tv = new TextView(this);
			tv.setId(id++);
			tv.setText("Image Name");
			tv.setTextAppearance(this, android.R.style.TextAppearance_Medium);
			tv.setPadding(5, 5, 5, 5);
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			row.addView(tv, params);

			imgName = new TextView(this);
			imgName.setId(id++);
			imgName.setText("Image Name");
			imgName.setTextAppearance(this, android.R.style.TextAppearance_Small);
			imgName.setGravity(Gravity.RIGHT);
			imgName.setPadding(5, 5, 5, 5);
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			// RIGHT_OF the label together with ALIGN_PARENT_RIGHT stretches the value across the
			// space from the label to the right edge, and the right gravity then pushes its text
			// against that edge.
			params.addRule(RelativeLayout.RIGHT_OF, tv.getId());
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			row.addView(imgName, params);


			RelativeLayout row2 = new RelativeLayout(this);
			row2.setId(id++);
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.BELOW, row.getId());
			layout.addView(row2, params);

			tv = new TextView(this);
			tv.setId(id++);
			tv.setText("Author");
			tv.setTextAppearance(this, android.R.style.TextAppearance_Medium);
			tv.setPadding(5, 5, 5, 5);
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			row2.addView(tv, params);

			authorName = new TextView(this);
			authorName.setId(id++);
			authorName.setText("Author Name");
			authorName.setTextAppearance(this, android.R.style.TextAppearance_Small);
			authorName.setGravity(Gravity.RIGHT);
			authorName.setPadding(5, 5, 5, 5);
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.addRule(RelativeLayout.RIGHT_OF, tv.getId());
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			row2.addView(authorName, params);

			// The notice starts out visible; only refresh's loaded branch hides it, and only while
			// WiFi is connected.
			wifiMsg = new TextView(this);
			wifiMsg.setId(id++);
			wifiMsg.setText("Flickr images will only be downloaded when you are connected to WiFi.");
			wifiMsg.setTextAppearance(this, android.R.style.TextAppearance_Small);
			wifiMsg.setPadding(10, 10, 10, 10);
			wifiMsg.setGravity(Gravity.CENTER);
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			params.addRule(RelativeLayout.BELOW, row2.getId());
			layout.addView(wifiMsg, params);


			// openBtn and updateBtn are fields because refresh enables and disables them; the
			// update-rate button stays local because nothing changes it after creation.
			openBtn = new Button(this);
			openBtn.setId(id++);
			openBtn.setText("Open Image");
			openBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openImage();
				}
			});
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.BELOW, wifiMsg.getId());
			params.setMargins(0, 5, 0, 0);
			layout.addView(openBtn, params);

			Button br = new Button(this);
			br.setId(id++);
			br.setText("Set Update Rate");
			br.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setUpdateRate();
				}
			});
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.BELOW, openBtn.getId());
			params.setMargins(0, 5, 0, 0);
			layout.addView(br, params);

			updateBtn = new Button(this);
			updateBtn.setId(id++);
			updateBtn.setText("Update Now");
			updateBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					updateNow();
				}
			});
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.BELOW, br.getId());
			params.setMargins(0, 5, 0, 0);
			layout.addView(updateBtn, params);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Registering before refresh means a state change that arrives right after the refresh is
		// still caught, and the refresh itself picks up any change made while the activity was
		// paused and unregistered.
		NotificationCenter.register("WallpaperStateChanged", this);
		refresh();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Unregistering here pairs with the register in onResume, so notified only fires while the
		// activity is in the foreground.
		NotificationCenter.unregister(this);
	}

	@Override
	public void notified(String notification, Object data)
	{
		// The match ignores case, so any capitalisation of the notification name triggers a
		// refresh.
		if (notification.equalsIgnoreCase("WallpaperStateChanged"))
		{
			refresh();
		}
	}

	void refresh()
	{
		// A null stream means Flickr is disabled: both buttons are turned off and the update
		// button text is reset in case an earlier refresh left it at "Updating...".
		if (WallpaperView.getFlickrStream() == null)
		{
			imgName.setText("Disabled");
			authorName.setText("");
			openBtn.setEnabled(false);
			updateBtn.setEnabled(false);
			updateBtn.setText("Update Now");
		}
		else if (WallpaperView.getFlickrStream().getLastTitle() == null || WallpaperView.getFlickrStream().getLastTitle().isEmpty())
		{
			// A stream with no title yet is treated as still fetching its first image, so nothing
			// can be opened or updated until a title shows up.
			imgName.setText("Loading...");
			authorName.setText("");
			openBtn.setEnabled(false);
			updateBtn.setEnabled(false);
			updateBtn.setText("Updating...");
		}
		else
		{
			// In the loaded state the update button follows isLoading, so it reads "Updating..."
			// and stays disabled while a fetch runs; opening is always allowed here.
			imgName.setText(WallpaperView.getFlickrStream().getLastTitle());
			authorName.setText(WallpaperView.getFlickrStream().getLastAuthor());
			updateBtn.setEnabled(!WallpaperView.getFlickrStream().isLoading());
			updateBtn.setText(WallpaperView.getFlickrStream().isLoading() ? "Updating..." : "Update Now");
			openBtn.setEnabled(true);

			// The WiFi notice is updated only in this branch, so in the disabled and loading
			// states it keeps whatever visibility it had before.
			ConnectivityManager connManager = (ConnectivityManager)getSystemService(Activity.CONNECTIVITY_SERVICE);
			@SuppressWarnings("deprecation") NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			wifiMsg.setVisibility(wifiInfo.isConnected() ? View.GONE : View.VISIBLE);
		}
	}

	void openImage()
	{
		if (WallpaperView.getFlickrStream() == null)
		{
			Toast.makeText(this, "Flickr is currently disabled.", Toast.LENGTH_SHORT).show();
		}
		else if (WallpaperView.getFlickrStream().getLastURL() == null || WallpaperView.getFlickrStream().getLastURL().isEmpty())
		{
			Toast.makeText(this, "No image has been downloaded yet.", Toast.LENGTH_SHORT).show();
		}
		else
		{
			// The last URL goes to whatever app the system picks for ACTION_VIEW; the empty and
			// null checks above keep a blank URI from being sent.
			Uri uri = Uri.parse(WallpaperView.getFlickrStream().getLastURL());
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(uri);
			startActivity(intent);
		}
	}

	void setUpdateRate()
	{
		// The preference stores the index of the chosen option rather than a duration, with index
		// 3 ("15 minutes") as the default when nothing has been saved.
		final int selected = PreferenceManager.getDefaultSharedPreferences(this).getInt("ui.flickrUpdateRate", 3);
		// The order of these labels must match the index-to-duration mapping in the click handler,
		// because the checked position is saved and converted by index.
		String[] btns = new String[] { "Once", "1 minute", "5 minutes", "15 minutes", "30 minutes" };
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle("Flickr Update Rate");
		b.setSingleChoiceItems(btns, selected, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(FlickrActivity.this).edit();
				e.putInt("ui.flickrUpdateRate", which);
				e.apply();

				// The preference is saved before the duration is worked out, so the choice
				// persists even when no stream exists. "Once" (index 0) uses the same large value
				// as the fallback. Index 2, for example, gives 1000 * 60 * 5 = 300000 ms.
				long diff = 220752000000L;
				if (which == 0) diff = 220752000000L;
				else if (which == 1) diff = 1000 * 60;
				else if (which == 2) diff = 1000 * 60 * 5;
				else if (which == 3) diff = 1000 * 60 * 15;
				else if (which == 4) diff = 1000 * 60 * 30;

				// With Flickr disabled only the preference changes, and the stream is left
				// untouched.
				if (WallpaperView.getFlickrStream() != null)
					WallpaperView.getFlickrStream().setUpdateRate(diff);

				dialog.dismiss();
			}
		});
		// Cancel closes the dialog without saving, while tapping any option saves and closes at
		// once.
		b.setNegativeButton("Cancel", null);
		b.show();
	}

	void updateNow()
	{
		if (WallpaperView.getFlickrStream() == null)
		{
			Toast.makeText(this, "Flickr is currently disabled.", Toast.LENGTH_SHORT).show();
		}
		else
		{
			// refresh runs straight after the call so the button can switch to "Updating..." if
			// the stream reports isLoading.
			WallpaperView.getFlickrStream().updateNow();
			refresh();
		}
	}
}
