/*
 * Builds the settings screen as a SimpleTableView of header, button and footer rows, and keeps
 * three button labels in step with the default SharedPreferences. Each toggle or choice writes its
 * preference with apply() and then calls refresh, which rereads all three values and rewrites the
 * labels. Turning the Flickr wallpaper on or off also triggers WallpaperStateChanged for other
 * listeners. The account rows only start other activities.
 */
package com.pelvora.Chatterly.UI.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.pelvora.Chatterly.Database.NotificationCenter;
import com.pelvora.Chatterly.UI.Views.SimpleTableView;

/**
 * Settings screen. It writes the message option, image quality and Flickr wallpaper preferences,
 * and leads to the account screens.
 */
public class SettingsActivity extends Activity {
	
	/**
	 * Stored preference values; qualityNames holds the label at the same index, so both arrays
	 * must keep the same order and length.
	 */
	static final String[] qualities = { "low", "medium", "high" };
	static final String[] qualityNames = { "Low", "Medium", "High" };
	
	SharedPreferences prefs = null;
	/**
	 * Assigned in onCreate before its final refresh call, since refresh sets the text of all three
	 * buttons.
	 */
	Button optionsBtn = null, qualityBtn = null, flickrBtn = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		SimpleTableView table = new SimpleTableView(this);
		setContentView(table);
		
		table.addHeader("Messages");
		// The label starts empty and is filled in by refresh.
		optionsBtn = table.addButtonRow("", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the stored value, reading false when it was never set, so the first tap
				// turns it on.
				prefs.edit().putBoolean("ui.showMessageOptions", !prefs.getBoolean("ui.showMessageOptions", false)).apply();
				refresh();
			}
		});
		table.addFooter("Shows the mask, anonymous and autodestruct options above the text field.");
		
		qualityBtn = table.addButtonRow("", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseImageQuality();
			}
		});
		table.addFooter("Images are scaled down before they are sent. Higher quality takes longer to send.");
		
		table.addHeader("Wallpaper");
		flickrBtn = table.addButtonRow("", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prefs.edit().putBoolean("ui.flickrWallpaper", !prefs.getBoolean("ui.flickrWallpaper", false)).apply();
				NotificationCenter.trigger("WallpaperStateChanged");
				refresh();
			}
		});
		table.addButtonRow("Flickr Wallpaper", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingsActivity.this, FlickrActivity.class));
			}
		});
		table.addFooter("Shows interesting photos from Flickr behind your conversations.");
		
		table.addHeader("Account");
		table.addButtonRow("Display Name", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingsActivity.this, DisplayNameActivity.class));
			}
		});
		table.addButtonRow("Linked Emails", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingsActivity.this, LinkedEmailsActivity.class));
			}
		});
		table.addButtonRow("Subscription", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingsActivity.this, SubscriptionActivity.class));
			}
		});
		
		refresh();
	}
	
	/**
	 * Maps the stored quality to its array index. An unset value reads as medium, and any value
	 * not in qualities also falls back to 1, medium; for example, "high" returns 2.
	 */
	int qualityIndex() {
		String q = prefs.getString("media.imageQuality", "medium");
		for (int i = 0; i < qualities.length; i++)
			if (qualities[i].equals(q))
				return i;
		return 1;
	}
	
	void refresh() {
		optionsBtn.setText("Message Options: " + (prefs.getBoolean("ui.showMessageOptions", false) ? "On" : "Off"));
		qualityBtn.setText("Image Quality: " + qualityNames[qualityIndex()]);
		flickrBtn.setText("Flickr Wallpaper: " + (prefs.getBoolean("ui.flickrWallpaper", false) ? "On" : "Off"));
	}
	
	void chooseImageQuality() {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle("Image Quality");
		// The current quality is preselected, and which is the tapped item's index into
		// qualityNames and so into qualities.
		b.setSingleChoiceItems(qualityNames, qualityIndex(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				prefs.edit().putString("media.imageQuality", qualities[which]).apply();
				refresh();
				dialog.dismiss();
			}
		});
		// Cancel only closes the dialog and leaves the preference unchanged.
		b.setNegativeButton("Cancel", null);
		b.show();
	}
}
