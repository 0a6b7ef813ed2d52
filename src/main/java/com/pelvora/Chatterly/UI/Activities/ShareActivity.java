package com.pelvora.Chatterly.UI.Activities;

import android.app.Activity;
import android.content.ClipData;
import android.os.Bundle;
import android.widget.AbsListView;

import com.pelvora.Chatterly.Database.Conversation;
import com.pelvora.Chatterly.Database.Message;
import com.pelvora.Chatterly.UI.Views.ConversationSelectionList;
import com.pelvora.Chatterly.Utils.UriUtils;

/**
 * Sends the files handed in as ClipData into a conversation the user picks, then shows it.
 */
public class ShareActivity extends Activity implements ConversationSelectionList.ConversationListDelegate {
	
	ConversationSelectionList list = null;
	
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
		// The conversation is shown first, so one that is new is created before the file goes
		convo.showConversation(this);
		
		ClipData clip = getIntent().getClipData();
		for (int i = 0; clip != null && i < clip.getItemCount(); i++) {
			if (clip.getItemAt(i).getUri() == null)
				continue;
			UriUtils.UriInfo info = UriUtils.getUriInfo(this, clip.getItemAt(i).getUri());
			new Message(this, convo, info.uri, info.filename).send(this);
		}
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
