package com.pelvora.Shared;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance carries out one shorten or expand request on its own thread.
 */
public class URLShortener extends Thread {
	
	static String key = null; //The goo.gl Google API Key
	
	/**
	 * Both caches are keyed by the input Uri, never evicted, and written from worker threads.
	 */
	static HashMap<Uri, Uri> cache = new HashMap<>();
	static HashMap<Uri, Uri> expandCache = new HashMap<>();
	Handler handler = null;
	boolean expand;
	URLShortenerDelegate delegate = null;
	Uri uri = null;
	
	static String api() {
		String s = ServerSettings.getString("shortenerURL");
		return s != null ? s : "https://www.googleapis.com/urlshortener/v1/url";
	}
	
	public static void setGoogleAPIKey(String key) { URLShortener.key = key; }
	
	public interface URLShortenerDelegate {
		//Callbacks for shortenURL/expandURL results, success receives the resulting Uri
		void failed();
		void success(Uri uri);
	}
	
	public static boolean isShortURL(Uri uri) {
		// Hosts are compared ignoring case; a Uri with no host is never short.
		return uri.getHost() != null && uri.getHost().equalsIgnoreCase("goo.gl");
	}
	
	//Attempts to shorten the given URL using the Google API, notifying the given delegate of success/failure
	//Note: delegate is called on the UI thread
	public static URLShortener shortenURL(Uri uri, URLShortenerDelegate delegate) {
		
		URLShortener s = null;
		
		// A cache hit calls the delegate at once on the caller's thread, not through the handler.
		if (cache.containsKey(uri))
			delegate.success(cache.get(uri)); //Return the cache
		else if (key != null && !key.isEmpty()) { //Otherwise, if the API key is known, shorten the URL
			
			s = new URLShortener();
			s.uri = uri;
			s.delegate = delegate;
			// Bound to the main looper, so results reach the delegate on the UI thread whatever
			// thread called.
			s.handler = new Handler(Looper.getMainLooper());
			s.start();
			
		} else {
			System.err.println("Can't shorten links, please call URLShortener.setGoogleAPIKey(\"<api key>\") first");
			delegate.failed();
		}
		// Null when no request thread was started: on a cache hit or with no API key.
		return s;
	}
	
	//Attempts to expand the given URL using the Google API, notifying the given delegate of success/failure
	//Note: delegate is called on the UI thread
	public static URLShortener expandURL(Uri uri, URLShortenerDelegate delegate) {
		
		URLShortener s = null;
		
		if (expandCache.containsKey(uri))
			delegate.success(expandCache.get(uri)); //Return the cache
		else if (key != null && !key.isEmpty()) { //Otherwise, if the API key is known, expand the URL
			
			s = new URLShortener();
			s.uri = uri;
			s.delegate = delegate;
			s.handler = new Handler(Looper.getMainLooper());
			s.expand = true;
			s.start();
			
		} else {
			System.err.println("Can't expand links, please call URLShortener.setGoogleAPIKey(\"<api key>\") first");
			delegate.failed();
		}
		return s;
	}
	
	public void run() {
		
		try {
			// Network, HTTP and JSON errors, including a reply without the expected field, all end
			// in failed().
			if (expand) expand();
			else shorten();
		} catch (Exception ex) {
			ex.printStackTrace();
			failed();
		}
	}
	
	void shorten() throws IOException, JSONException {
		
		int ret;
		URL url = new URL(api() + "?key=" + key);
		
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/json");
		
		OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
		// Body is {"longUrl":"<uri>"}; a null uri is sent as the string "null".
		writer.write(new JSONObject().put("longUrl", String.valueOf(uri)).toString());
		writer.flush();
		writer.close();
		
		InputStreamReader reader = new InputStreamReader(conn.getInputStream());
		
		StringBuilder builder = new StringBuilder();
		char[] chunk = new char[1024];
		
		while ((ret = reader.read(chunk)) > 0)
			builder.append(chunk, 0, ret);
		
		reader.close();
		
		JSONObject obj = new JSONObject(builder.toString());
		
		//Make the Uri from this JSON
		String surl = obj.getString("id");
		Uri suri = Uri.parse(surl);
		
		// Cached before the callback is posted, so a repeat request made from the callback hits
		// the cache.
		cache.put(uri, suri);
		success(suri);
	}
	
	void expand() throws IOException, JSONException {
		
		int ret;
		
		// The short URL is encoded because it travels as a query parameter.
		URL url = new URL(api() + "?key=" + key + "&shortUrl=" + URLEncoder.encode(uri.toString(), "UTF-8"));
		
		InputStreamReader reader = new InputStreamReader(url.openStream());
		
		StringBuilder builder = new StringBuilder();
		char[] chunk = new char[1024];
		
		while ((ret = reader.read(chunk)) > 0)
			builder.append(chunk, 0, ret);
		
		reader.close();
		
		JSONObject obj = new JSONObject(builder.toString());
		
		//Make the Uri from this JSON
		String surl = obj.getString("longUrl");
		Uri suri = Uri.parse(surl);
		
		expandCache.put(uri, suri);
		success(suri);
	}
	
	void failed() {
		
		handler.post(new Runnable() {
			public void run() { delegate.failed(); }
		});
	}
	
	/**
	 * Final so the anonymous Runnable can capture the result.
	 */
	void success(final Uri uri) {
		
		handler.post(new Runnable() {
			public void run() { delegate.success(uri); }
		});
	}
}
