/*
 * Marks every unread message in every stored conversation as read when the broadcast carries the
 * "mark_read" action in its "com.pelvora.Chatterly.action" extra; any other action value does
 * nothing.
 */
package com.pelvora.Chatterly.UI.Notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvora.Chatterly.Database.Conversation;
import com.pelvora.Chatterly.Database.Database;
import com.pelvora.Chatterly.Database.Message;

public class NotificationBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getStringExtra("com.pelvora.Chatterly.action");

        if(action.equals("mark_read")) {
            // Walks all conversations from the shared database and calls markRead only on messages
            // not already read, so read messages are skipped.
            for(Conversation c : Database.sharedInstance(context).getConversations())
                for(Message m : c.getMessages())
                    if(!m.isRead())
                        m.markRead(context);
        }
    }
}
