package com.pelvora.Chatterly.Database;

import android.content.Context;
import android.os.AsyncTask;

//Self-destructs a message after a given amount of time
public class MessageAutodestructor extends AsyncTask<Void, Void, Void> {
	Message msg = null;
	Context ctx = null;
	
	@Override
	protected Void doInBackground (Void ... params) {
		//Count down the remaining seconds
		while (msg.autodestruct > 0) {
			//Sleep
			try {
				Thread.sleep (1000);
			} catch (InterruptedException e) {
				e.printStackTrace ();
			}
			
			//Refresh display and decrement count
			publishProgress ();
			// Decremented on the background thread after each display refresh.
			msg.autodestruct--;
		}
		
		//Return
		return null;
	}
	
	@Override
	protected void onProgressUpdate (Void ... params) {
		//Refresh display title
		NotificationCenter.trigger ("MessageUpdated", msg);
	}
	
	@Override
	protected void onPostExecute (Void result) {
		//Delete the message files
		if (msg.hasDecryptedFile (ctx))
			msg.getDecryptedFile (ctx).delete ();
		if (msg.hasEncryptedFile (ctx))
			msg.getEncryptedFile (ctx).delete ();
		
		//Remove the message from the conversation list
		msg.conversation.removeMessage (msg);
		msg.conversation.save (ctx);
	}
}
