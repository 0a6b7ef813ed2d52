/*
 * Rebuilds its row on each refresh: it drops the old tiles and keeps the shared Database's
 * conversations whose frequency is above zero. It then sorts them from highest to lowest frequency
 * and adds a ConversationIcon for each of the first MAX_ICONS. Every tile gets weight 1 and width
 * 0, so the tiles share the row's width equally.
 */
package com.pelvora.Chatterly.UI.Views;

import android.content.Context;
import android.widget.LinearLayout;

import com.pelvora.Chatterly.Database.Conversation;
import com.pelvora.Chatterly.Database.Database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A row of tiles for the conversations used most, by Conversation.calculateFrequency.
 */
public class TopConversationIcons extends LinearLayout
{
    static final int MAX_ICONS = 4;

    public TopConversationIcons(Context context)
    {
        super(context);
        setOrientation(HORIZONTAL);
        setPadding(0, 10, 0, 10);
    }

    public void refresh()
    {
        removeAllViews();

        ArrayList<Conversation> convos = new ArrayList<>();
        for (Conversation c : Database.sharedInstance(getContext()).getConversations())
            if (c.calculateFrequency() > 0)
                convos.add(c);

        Collections.sort(convos, new Comparator<Conversation>()
        {
            @Override
            public int compare(Conversation lhs, Conversation rhs)
            {
                // The arguments are swapped so that higher frequencies come first; with
                // frequencies 3 and 7, the conversation with 7 sorts ahead.
                return Integer.compare(rhs.calculateFrequency(), lhs.calculateFrequency());
            }
        });

        for (int i = 0; i < convos.size() && i < MAX_ICONS; i++)
            addView(new ConversationIcon(getContext(), convos.get(i)), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }
}
