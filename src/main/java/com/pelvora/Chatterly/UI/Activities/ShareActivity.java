/*
 * Lets the user pick a conversation, opens it, sends each URI in the launching intent's ClipData
 * to it as a message, and then closes. When the picked conversation still needs creating, it is
 * kept in waiting and the activity listens for ConversationUpdated. The files are sent once that
 * conversation reports it no longer needs creating. The listener is unregistered in onDestroy.
 */
package com.pelvora.Chatterly.UI.Activities;

import android.app.Activity;
import android.content.ClipData;
import android.os.Bundle;
import android.widget.AbsListView;

import com.pelvora.Chatterly.Database.Conversation;
import com.pelvora.Chatterly.Database.Message;
import com.pelvora.Chatterly.Database.NotificationCenter;
import com.pelvora.Chatterly.UI.Views.ConversationSelectionList;
import com.pelvora.Chatterly.Utils.UriUtils;

/**
 * Sends the files handed in as ClipData into a conversation the user picks, then shows it.
 */
public class ShareActivity extends Activity implements ConversationSelectionList.ConversationListDelegate, NotificationCenter.NotificationDelegate {
	
	ConversationSelectionList list = null;
	/**
	 * The conversation whose files are held back until it no longer needs creating, or null when
	 * nothing is pending.
	 */
	Conversation waiting = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle("Share to");
		list = new ConversationSelectionList(this);
		list.setDelegate(this);
		setContentView(list);
		list.refreshList();
	}
	
	@Override
	public void conversationListConversationSelected(Conversation convo) {
		// A new conversation is created on the server by the conversation screen: the files go
		// once it has joined
		convo.showConversation(this);
		if (convo.needsCreating()) {
			waiting = convo;
			NotificationCenter.register("ConversationUpdated", this);
		}
		else
			send(convo);
	}
	
	@Override
	public void notified(String id, Object data) {
		// Only an update for the awaited conversation counts, and clearing waiting first keeps a
		// later update from sending the files twice.
		if (waiting != null && data == waiting && !waiting.needsCreating()) {
			waiting = null;
			send((Conversation) data);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		NotificationCenter.unregister(this);
	}
	
	void send(Conversation convo) {
		ClipData clip = getIntent().getClipData();
		// The loop does not run when the intent carries no ClipData, and items without a URI are
		// skipped.
		for (int i = 0; clip != null && i < clip.getItemCount(); i++) {
			if (clip.getItemAt(i).getUri() == null)
				continue;
			UriUtils.UriInfo info = UriUtils.getUriInfo(this, clip.getItemAt(i).getUri());
			new Message(this, convo, info.uri, info.filename).send(this);
		}
		// Finishes even when nothing was sent.
		finish();
	}
	
	@Override
	public void conversationListCreateNewConversation() {
	}
	
	@Override
	public void conversationListOnScrollStateChanged(AbsListView view, int scrollState) {
	}
	
	@Override
	public void conversationListOnScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
