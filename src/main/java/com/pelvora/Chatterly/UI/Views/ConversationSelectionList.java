/*
 * Shows the dashboard list of contacts, conversations and public search results, rebuilt from a
 * SearchController each time something changes. refreshList clears the adapter and refills it
 * either with search sections or with a tab header followed by the current tab's rows. The view
 * listens to NotificationCenter while attached, so database, conversation, contact and search
 * updates rebuild or redraw the list. Taps are resolved by the type of the row's object into a
 * conversation, which is then handed to the delegate. The chosen tab is kept in shared preferences
 * under "ui.dashboardTab", so the constructor restores it and setTab saves it.
 */
package com.pelvora.Chatterly.UI.Views;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pelvora.Chatterly.Database.ChatterlyApplication;
import com.pelvora.Chatterly.Database.Contact;
import com.pelvora.Chatterly.Database.Conversation;
import com.pelvora.Chatterly.Database.Database;
import com.pelvora.Chatterly.Database.NotificationCenter;
import com.pelvora.Chatterly.Database.PublicConversation;
import com.pelvora.Chatterly.Database.SearchController;
import com.pelvora.Chatterly.Network.NetworkRequest;
import com.pelvora.Chatterly.R;
import com.pelvora.Chatterly.UI.Activities.InviteContactPicker;
import com.pelvora.Chatterly.UI.Drawables.SelectedTabBackground;
import com.pelvora.Chatterly.Utils.AlertUtils;
import com.pelvora.Chatterly.Utils.EmailUtils;

import java.util.ArrayList;

public class ConversationSelectionList extends RelativeLayout implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, NotificationCenter.NotificationDelegate {

    /**
     * Callbacks for the owning screen: a conversation was picked or should be created, and list
     * scroll events are forwarded unchanged.
     */
    public interface ConversationListDelegate {
        public void conversationListConversationSelected(Conversation convo);
        public void conversationListCreateNewConversation();
        public void conversationListOnScrollStateChanged(AbsListView view, int scrollState);
        public void conversationListOnScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    /**
     * Rows for the ListView; refreshList clears and refills it in full on each rebuild.
     */
    ItemListAdapter listAdapter = null;
    ListView listView = null;
    /**
     * Optional view placed as the first row; set with setHeader, it also drives the scroll
     * snapping in onScrollStateChanged.
     */
    View headerView = null;
    ConversationListDelegate delegate = null;
    ProgressDialog joiningDialog = null;
    /**
     * Not read by the shown methods; the query itself lives in searchController.
     */
    String searchQuery = null;
    TextView nothingFound = null;
    /**
     * 0 shows contacts and 1 shows conversations; other values give only the tab header row.
     */
    int tab = 0;
    /**
     * Both flags are read only in refreshList, so a change shows after the next rebuild.
     */
    boolean showInviteAll = false;
    boolean showTags = false;

    /**
     * Any pending request is cancelled when the view leaves the window.
     */
    NetworkRequest searchRequest = null;
    ArrayList<PublicConversation> searchResults = new ArrayList<>();

    SearchController searchController = null;

    /**
     * Child ids start at 50 so the list and the "Nothing found" label get distinct ids.
     */
    public ConversationSelectionList(Context context) {
        super(context);

        searchController = new SearchController(context);

        // Restores the tab saved by setTab; 0 is the default when nothing is stored.
        tab = PreferenceManager.getDefaultSharedPreferences(context).getInt("ui.dashboardTab", 0);

        int id = 50;

        // Adapter

        listAdapter = new ItemListAdapter();

        // List View

        listView = new ListView(context);
        listView.setId(id++);
        listView.setAdapter(listAdapter);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);
        listView.setVerticalScrollBarEnabled(false);

        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(listView, lp);

        // Nothing found

        nothingFound = new TextView(context);
        nothingFound.setId(id++);
        nothingFound.setBackground(null);
        nothingFound.setPadding(20, 20, 20, 20);
        nothingFound.setText("Nothing found");
        nothingFound.setTextAppearance(context, android.R.style.TextAppearance_Small);
        nothingFound.setTextColor(0xDDFFFFFF);
        nothingFound.setGravity(Gravity.CENTER);
        // Hidden until refreshList finds the adapter empty.
        nothingFound.setVisibility(View.GONE);

        LayoutParams lp1 = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp1.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(nothingFound, lp1);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Listens for seven notification names; the matching unregister(this) in
        // onDetachedFromWindow drops all of them at once.
        NotificationCenter.register("DatabaseUpdated", this);
        NotificationCenter.register("ConversationAdded", this);
        NotificationCenter.register("ConversationUpdated", this);
        NotificationCenter.register("ConversationRemoved", this);
        NotificationCenter.register("MessageUpdated", this);
        NotificationCenter.register("ContactUpdated", this);
        NotificationCenter.register("SearchControllerUpdated", this);

        // Builds the list on attach so it reflects changes made while the view was detached.
        refreshList();
    }

    public void setShowInviteAll(boolean s)
    {
        showInviteAll = s;
    }

    public void setShowTags(boolean s)
    {
        showTags = s;
    }

    /**
     * Structural changes refresh the search controller before rebuilding, so the rows read fresh
     * data. Message and contact changes only redraw the existing rows. A search update only
     * rebuilds, since the controller already holds the new results.
     */
    @Override
    public void notified(String name, Object data) {
        if(name.equals("DatabaseUpdated") || name.equals("ConversationAdded") || name.equals("ConversationUpdated") || name.equals("ConversationRemoved")) {
            searchController.refresh();
            refreshList();
        }
        else if(name.equals("MessageUpdated") || name.equals("ContactUpdated")) {
            listAdapter.notifyDataSetChanged();
        }
        else if(name.equals("SearchControllerUpdated")) {
            refreshList();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        NotificationCenter.unregister(this);

        if(searchRequest != null) {
            searchRequest.cancel();
            searchRequest = null;
        }
    }

    /**
     * Builds a new header row each time it is called, styled for the current tab: the selected
     * tab's button gets a SelectedTabBackground and white text, the other is grey. Tab 0 adds a
     * plus button on the right that opens the email dialog; tab 1 puts it on the left and asks the
     * delegate to create a conversation. Any other tab value gets no plus button and no
     * highlighted button.
     */
    public View createTabHeader() { // For fake tabs header
        RelativeLayout layout = new RelativeLayout(getContext());
        layout.setBackgroundColor(0xC0202020);

        // These ids are local to this header layout, so restarting at 1 does not clash with the
        // ids starting at 50.
        int id = 1;

        // Our layout

        LinearLayout container = new LinearLayout(getContext());
        container.setId(id++);

        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(CENTER_IN_PARENT);
        layout.addView(container, lp);

        // Contacts button

        Button contactsBtn = new Button(getContext());
        contactsBtn.setId(id++);
        contactsBtn.setText("Contacts");
        contactsBtn.setBackground(tab == 0 ? new SelectedTabBackground() : null);
        contactsBtn.setTextColor(tab == 0 ? 0xFFFFFFFF : 0xFF888888);
        contactsBtn.setPadding(0, 0, 0, 0);
        contactsBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setTab(0);
            }
        });

        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        llp.gravity = Gravity.CENTER_HORIZONTAL;
        llp.setMargins(20, 0, 20, 0);

        container.addView(contactsBtn, llp);

        // Conversations Button

        Button conversationsBtn = new Button(getContext());
        conversationsBtn.setId(id++);
        conversationsBtn.setText("Conversations");
        conversationsBtn.setBackground(tab == 1 ? new SelectedTabBackground() : null);
        conversationsBtn.setTextColor(tab == 1 ? 0xFFFFFFFF : 0xFF888888);
        conversationsBtn.setPadding(0, 0, 0, 0);
        conversationsBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setTab(1);
            }
        });

        LinearLayout.LayoutParams llp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        llp1.gravity = Gravity.CENTER_HORIZONTAL;
        llp1.setMargins(20, 0, 20, 0);

        container.addView(conversationsBtn, llp1);

        // Extra button

        if(tab == 0) {
            // Plus for new conversation

            ImageButton plusBtn = new ImageButton(getContext());
            plusBtn.setId(id++);
            plusBtn.setImageResource(R.drawable.ic_plus);
            plusBtn.setBackground(null);
            plusBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ConversationSelectionList.this.createConvoFromEmail();
                }
            });

            LayoutParams lp1 = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp1.addRule(RelativeLayout.CENTER_VERTICAL);

            layout.addView(plusBtn, lp1);
        }
        else if(tab == 1) {
            // Plus for new conversation

            ImageButton plusBtn = new ImageButton(getContext());
            plusBtn.setId(id++);
            plusBtn.setImageResource(R.drawable.ic_plus);
            plusBtn.setBackground(null);
            plusBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(delegate != null)
                        delegate.conversationListCreateNewConversation();
                }
            });

            LayoutParams lp1 = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp1.addRule(RelativeLayout.CENTER_VERTICAL);

            layout.addView(plusBtn, lp1);
        }

        return layout;
    }

    /**
     * Rebuilds first, so the new tab header is restyled, and then saves the tab. The first time
     * tab 1 is chosen, a one-off explanation dialog is shown and the flag
     * "firstRun.conversationTab" is saved so that it is never shown again.
     */
    public void setTab(int t) {
        tab = t;
        refreshList();

        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        edit.putInt("ui.dashboardTab", t);
        edit.apply();

        if(!PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("firstRun.conversationTab", false) && tab == 1) {
            AlertUtils.getStringAlertDialog(getContext(), R.string.firstrun_conversationtab_title, R.string.firstrun_conversationtab_text).show();
            SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
            e.putBoolean("firstRun.conversationTab", true);
            e.apply();
        }
    }

    /**
     * Row order: the optional header view first, then either the search sections or the tab header
     * and the current tab's rows. A search section label is added only before its first row, so
     * empty sections produce no label. The tab header is always added outside search mode, so
     * "Nothing found" shows only when a search is active, no header view is set and all result
     * sets are empty.
     */
    public void refreshList() {
        listAdapter.clear();

        if(headerView != null)
            listAdapter.add(new ListItem(headerView, ListItem.FLAG_FULLHEIGHT));

        // Show search results instead

        if(searchController.isSearchActive()) {
            boolean hasAddedConversation = false;

            for(Conversation convo : searchController.getConversations()) {
                if(!hasAddedConversation) {
                    listAdapter.add(new ListItem("Conversations", ListItem.FLAG_DISABLED | ListItem.FLAG_DARK_BACKGROUND));
                    hasAddedConversation = true;
                }

                listAdapter.add(new ListItem(convo));
            }

            // getContacts may return null; the non-search branch checks this too before reading
            // the size.
            if(searchController.getContacts() != null) {
                boolean hasAddedContacts = false;

                for(Contact c : searchController.getContacts()) {
                    if(!hasAddedContacts) {
                        listAdapter.add(new ListItem("Contacts", ListItem.FLAG_DISABLED | ListItem.FLAG_DARK_BACKGROUND));
                        hasAddedContacts = true;
                    }

                    listAdapter.add(new ListItem(c, showTags ? ListItem.FLAG_SHOWTAGS : 0));
                }
            }

            if(searchController.getPublicConversations().size() > 0) {
                listAdapter.add(new ListItem("Public Conversations", ListItem.FLAG_DISABLED | ListItem.FLAG_DARK_BACKGROUND));

                for(PublicConversation c : searchController.getPublicConversations())
                    listAdapter.add(new ListItem(c));
            }
        }

        // No search, list normally

        else {
            listAdapter.add(new ListItem(createTabHeader()));

            if(tab == 0) {
                if(searchController.getContacts() != null && searchController.getContacts().size() > 0) {
                    // This row's text is matched word for word in onItemClick, so both strings
                    // must change together.
                    if(showInviteAll) {
                        TextView tv = new TextView(getContext());
                        tv.setText("Invite all to Chatterly");
                        tv.setPadding(20, 20, 20, 20);
                        tv.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
                        tv.setTextColor(0xFFFFFFFF);
                        tv.setShadowLayer(2, 0, 1, 0xFF000000);

                        listAdapter.add(new ListItem(tv));
                    }

                    for(Contact c : searchController.getContacts())
                        listAdapter.add(new ListItem(c, showTags ? ListItem.FLAG_SHOWTAGS : 0));
                }
            }
            else if(tab == 1) {
                for(Conversation convo : searchController.getConversations())
                    listAdapter.add(new ListItem(convo));
            }
        }

        listAdapter.notifyDataSetChanged();
        nothingFound.setVisibility(listAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    public ListView getListView() {
        return listView;
    }

    public void setHeader(View view) {
        headerView = view;
    }

    public void setDelegate(ConversationListDelegate d) {
        delegate = d;
    }

    /**
     * Dispatches on the runtime type of the row's object. Contacts with no email first ask for
     * one; contacts with an email and conversations go to the delegate. The invite row opens the
     * contact picker. A public conversation is looked up locally by serverId and created and
     * stored only if it is missing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object obj = listAdapter.getItem(position);

        if(Conversation.class.isAssignableFrom(obj.getClass())) {
            Conversation convo = (Conversation) obj;

            if(delegate != null)
                delegate.conversationListConversationSelected(convo);
        }
        else if(Contact.class.isAssignableFrom(obj.getClass())) {
            Contact contact = (Contact) obj;

            if(contact.getEmails().size() == 0) {
                addEmailToContact(contact);
            } else {
                Conversation convo = Database.sharedInstance(getContext()).getConversationWithContact(contact, true);

                if (delegate != null)
                    delegate.conversationListConversationSelected(convo);
            }
        }
        else if(TextView.class.isAssignableFrom(obj.getClass())) {
            TextView tv = (TextView) obj;

            if(tv.getText().equals("Invite all to Chatterly")) {
                Intent i = new Intent(getContext(), InviteContactPicker.class);
                getContext().startActivity(i);
            }
        }
        else if(PublicConversation.class.isAssignableFrom(obj.getClass())) {
            PublicConversation pconvo = (PublicConversation) obj;
            Conversation convo = Database.sharedInstance(getContext()).getConversation(pconvo.serverId);

            if(convo == null) {
                convo = new Conversation(pconvo.serverId, pconvo.name);
                Database.sharedInstance(getContext()).addConversation(convo);

                // The analytics event is sent only when the public conversation is joined for the
                // first time, not when an existing local copy is reused.
                Tracker t = ChatterlyApplication.getTracker(getContext());
                t.send(new HitBuilders.EventBuilder().setCategory("usage").setAction("joinPublicConversation").setLabel("Join Public Conversation").build());
            }

            if(delegate != null)
                delegate.conversationListConversationSelected(convo);
        }
    }

    /**
     * Forwards the event, then snaps the header row when scrolling stops partly over it, unless
     * the list already shows its last row. For example, with a 200 px header, stopping 80 px in
     * scrolls back 80 px to show it fully, and stopping 150 px in scrolls on 50 px to hide it.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if(delegate != null)
            delegate.conversationListOnScrollStateChanged(view, scrollState);

        if(scrollState == SCROLL_STATE_IDLE && view.getFirstVisiblePosition() == 0 && headerView != null && listView.getLastVisiblePosition() < listAdapter.getCount() - 1) {
            // Both values are captured before the 10 ms delay, so the Runnable uses the offsets
            // measured when scrolling stopped.
            final int max = headerView.getMeasuredHeight();
            final int pos = -view.getChildAt(0).getTop();

            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The count check keeps a list holding only the header from being scrolled
                    // past it.
                    if(pos < max / 2)
                        listView.smoothScrollBy(-pos, 250);
                    else if(pos < max && pos >= max / 2 && listAdapter.getCount() >= 2)
                        listView.smoothScrollBy(max - pos, 250);
                }
            }, 10);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if(delegate != null)
            delegate.conversationListOnScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }

    /**
     * Applies the query and rebuilds at once; a later SearchControllerUpdated notification
     * rebuilds again with whatever the controller then reports.
     */
    public void setSearchQuery(Context ctx, String q) {
        searchController.setSearchQuery(q);
        refreshList();
    }

    /**
     * Asks for an email for a contact that has none. Pressing Add with empty text only closes the
     * dialog; otherwise the email is stored on the contact and its conversation is opened through
     * the delegate.
     */
    void addEmailToContact(final Contact contact) {
        LinearLayout ll = new LinearLayout(getContext());
        ll.setOrientation(LinearLayout.VERTICAL);

        TextView tv = new TextView(getContext());
        tv.setText(contact.getDisplayName() + " doesn't have any email addresses. If you'd like to add one now, enter it below.");
        tv.setGravity(Gravity.CENTER);
        tv.setTextAppearance(getContext(), android.R.style.TextAppearance_Small);
        tv.setPadding(10, 10, 10, 10);

        ll.addView(tv);

        final EditText msg = new EditText(getContext());
        msg.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        ll.addView(msg);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("No Email Address");
        builder.setView(ll);
        builder.setNeutralButton("Cancel", null);
        builder.setPositiveButton("Add", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String email = msg.getText().toString();

                if(email != null && !email.isEmpty()) {
                    contact.addEmail(getContext(), email, true);
                    Conversation convo = Database.sharedInstance(getContext()).getConversationWithContact(contact, true);

                    if (delegate != null)
                        delegate.conversationListConversationSelected(convo);
                }
            }
        });

        builder.show();
    }

    /**
     * Asks for an email to start a new conversation; the entry is trimmed and then validated by
     * startConvoWithEmail.
     */
    void createConvoFromEmail() {
        LinearLayout ll = new LinearLayout(getContext());
        ll.setOrientation(LinearLayout.VERTICAL);

        TextView tv = new TextView(getContext());
        tv.setText("Enter an email address to start a conversation.");
        tv.setGravity(Gravity.CENTER);
        tv.setTextAppearance(getContext(), android.R.style.TextAppearance_Small);
        tv.setPadding(10, 10, 10, 10);

        ll.addView(tv);

        final EditText msg = new EditText(getContext());
        msg.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        ll.addView(msg);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("New Conversation");
        builder.setView(ll);
        builder.setNeutralButton("Cancel", null);
        builder.setPositiveButton("Create", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ConversationSelectionList.this.startConvoWithEmail(msg.getText().toString().trim());
            }
        });

        builder.show();
    }

    /**
     * An invalid address only shows a toast, because the dialog has already closed. A valid one
     * gets or creates the conversation for that email and hands it to the delegate.
     */
    void startConvoWithEmail(String email) {
        if(!EmailUtils.verifyEmail(email)) {
            Toast.makeText(getContext(), "Please enter a valid email.", Toast.LENGTH_SHORT).show();
        } else {
            Conversation convo = Database.sharedInstance(getContext()).getConversationWithEmail(email, true);

            if (delegate != null)
                delegate.conversationListConversationSelected(convo);
        }
    }
}
