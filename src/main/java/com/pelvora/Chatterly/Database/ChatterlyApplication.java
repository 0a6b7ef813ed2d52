package com.pelvora.Chatterly.Database;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.pelvora.Shared.ServerSettings;

import java.io.File;

//Handles app lifecycle and passes lifecycle events to wherever they need to be
public class ChatterlyApplication extends Application {
	//Analytics tracker
	static Tracker _tracker = null;
	
	/**
	 * Sets up analytics and server settings once per process, before any activity runs.
	 */
	@Override
	public void onCreate () {
		super.onCreate ();
		
		//Enable automatic activity reports in Google Analytics
		GoogleAnalytics.getInstance (this).enableAutoActivityReports (this);
		
		//Initialize server settings
		ServerSettings.initialize (new File (getFilesDir (), "server-settings.txt"), "https://chat-backend.example/settings.txt");
	}
	
	@Override
	public void onLowMemory () {
		super.onLowMemory ();
		
		//Notify all low memory observers
		NotificationCenter.trigger ("LowMemory");
		
		//Free database memory
		Database.sharedInstance (this).freeMemory ();
	}
	
	//Gets the GoogleAnalytics tracker
	public static Tracker getTracker (Context ctx) {
		// Built on the first call and reused after, whichever Context later callers pass.
		if (_tracker == null)
			_tracker = GoogleAnalytics.getInstance (ctx).newTracker ("UA-XXXXXXXX-X");
		return _tracker;
	}
}
