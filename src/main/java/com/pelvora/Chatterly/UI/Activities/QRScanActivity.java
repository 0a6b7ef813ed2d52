package com.pelvora.Chatterly.UI.Activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.pelvora.Chatterly.UI.Views.ScannerView;
import com.pelvora.Shared.URLShortener;

/**
 * Scans a QR code of a conversation link (Conversation.getLink, or a short link to it) and opens
 * that conversation, joining it when it is new.
 */
public class QRScanActivity extends Activity implements ScannerView.ScannerListener {
	
	ScannerView scanner = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		scanner = new ScannerView(this);
		scanner.setListener(this);
		setContentView(scanner);
	}
	
	@Override
	public void scannerGotCode(ScannerView view, String code) {
		view.pauseCodeDetection();
		
		Uri uri = Uri.parse(code.trim());
		if (uri.getHost() != null && URLShortener.isShortURL(uri)) {
			URLShortener.setGoogleAPIKey("YOUR_GOOGLE_API_KEY");
			URLShortener.expandURL(uri, new URLShortener.URLShortenerDelegate() {
				@Override
				public void failed() {
					notALink();
				}
				
				@Override
				public void success(Uri uri) {
					openLink(uri);
				}
			});
		}
		else
			openLink(uri);
	}
	
	// Opens a link of the form Conversation.getLink() gives through ConversationActivity's
	// conversation data URI, which finds or joins it
	void openLink(Uri uri) {
		String id = uri.isHierarchical() ? uri.getQueryParameter("id") : null;
		if (id == null || id.isEmpty() || uri.getPath() == null || !uri.getPath().endsWith("/join.html")) {
			notALink();
			return;
		}
		
		String title = uri.getQueryParameter("title");
		Uri data = new Uri.Builder().scheme("chatterly").authority("conversation").appendPath(id)
				.appendQueryParameter("title", title == null ? "" : title).build();
		startActivity(new Intent(this, ConversationActivity.class).setData(data));
		finish();
	}
	
	void notALink() {
		Toast.makeText(this, "This is not a Chatterly conversation code.", Toast.LENGTH_SHORT).show();
		scanner.resumeCodeDetection();
	}
	
	@Override
	public void scannerFailedToOpenCamera(ScannerView view) {
		Toast.makeText(this, "Unable to open the camera.", Toast.LENGTH_LONG).show();
		finish();
	}
}
