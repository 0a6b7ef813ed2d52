package com.pelvora.Shared;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;

public class ServerSettings implements Runnable {

	/**
	 * Set only by the first initialize call and never cleared, so later calls reuse it.
	 */
	static ServerSettings _instance = null; //The singleton ServerSettings
	
	/**
	 * Milliseconds since epoch; zero lets the first update call always start a download.
	 */
	long lastServerCheck = 0; //Time of the last server check
	HashMap<String, String> prefs = new HashMap<String, String>();
	String updateURL = null;
	File localFile = null;
	
	//Initializes the ServerSettings singleton, also assumes there are no changes to the update url or any other parameter
	public static void initialize(File localFile, String updateURL) {
		
		// Later calls ignore the file and URL passed in and only trigger an hourly check.
		if (_instance != null) { //If not first ServerSetting, just update server settings from server side
			
			_instance.update();
			
		} else { //If very first ServerSetting, pull settings from local side before server
			
			_instance = new ServerSettings();
			_instance.localFile = localFile;
			_instance.updateURL = updateURL;
			
			//Retrieve local settings first
			try {
				
				//Read local settings file as string
				FileReader reader = new FileReader(localFile);
				StringBuilder builder = new StringBuilder();
				char[] chunk = new char[8192];

				int ret;
				// Reads until end of stream, when read returns -1.
				while ((ret = reader.read(chunk)) > 0)
					builder.append(chunk, 0, ret);
				
				//Close reader
				reader.close();
				
				//Load settings from string
				_instance.loadSettingsFromString(builder.toString());
				
			} catch (FileNotFoundException ex) {
				
				System.out.println("Server settings local cache not found");
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			//A cached settingsURL says where the settings are fetched from
			if (_instance.prefs.containsKey("settingsURL"))
				_instance.updateURL = _instance.prefs.get("settingsURL");
			
			//Start updating in background
			_instance.update();
		}
	}
	
	//Gets a specific string setting, returning null if not found
	public static String getString(String key) {
		
		if (_instance != null) _instance.update(); //Update singleton in the background
		// Returns null before initialize has run, or when the key is absent.
		return _instance != null && _instance.prefs.containsKey(key) ? _instance.prefs.get(key) : null;
	}
	
	//Gets a specific double setting, returning 0 if not found or not parsable
	public static double getDouble(String key) {
		
		// Missing, empty and unparsable values all give 0.
		double d = 0;
		String val = getString(key);
		
		if (val != null && !val.isEmpty())
			try { d = Double.parseDouble(val); } catch (Exception ex) { }
	
		return d;
	}
	
	//Manually checks for server settings update in the background
	public void update() {
		
		//Only update if update url is set and the last update was more than one hour ago
		if (updateURL != null && !updateURL.isEmpty() && System.currentTimeMillis() - lastServerCheck >= 1000*3600) {
			// Stamped before the thread starts, so calls within the next 3,600,000 ms start no
			// second download, even if this one fails.
			lastServerCheck = System.currentTimeMillis();
		
			Thread t = new Thread(this, "Server settings update thread");
			t.start(); //Starts a thread to make the server check
		}
	}

	//Thread implementation for server settings update
	public void run() {
		
		String data = "";
		
		try {
			URL url = new URL(updateURL);
			InputStreamReader reader = new InputStreamReader(url.openStream());
			
			int ret;
			StringBuilder builder = new StringBuilder();
			char[] chunk = new char[8192];
			
			while ((ret = reader.read(chunk)) > 0)
				builder.append(chunk, 0, ret);
			
			reader.close();
			
			data = builder.toString(); //for local write
			
			//Apply the downloaded settings
			loadSettingsFromString(data);
			
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
		
		try { //Write new settings to local file for next time
			
			//Make sure cache dir exists
			
			localFile.getParentFile().mkdirs();
			
			//Write to local file
			FileWriter writer = new FileWriter(localFile);
			writer.write(data);
			writer.close();
			
		} catch (Exception ex) {
			System.out.println("Unable to write server settings local cache: " + ex.getLocalizedMessage());
		}
	}
	
	void loadSettingsFromString(String data) {
		
		String lines[] = data.split("\n");
		for (String line : lines) {
			
			line = line.trim();
			
			//Ignore everything after a '#' character
			int hash = line.indexOf('#');
			// Comments are cut before the colon search, so a '#' inside a value truncates it.
			if (hash != -1) line = line.substring(0, hash);
			
			int idx = line.indexOf(':');
			if (idx != -1) {
				
				String key = line.substring(0, idx).trim();
				String val = line.substring(idx+1).trim();
				
				prefs.put(key, val);
				System.out.println("Updating server setting for " + key + ": " + val);
			}
		}
		
		//Write new settings to file TODO
		save();
	}

	void save() {
		
	}
}
