package com.pelvora.Chatterly.Database;

import android.content.Context;
import android.os.Handler;

import com.pelvora.Chatterly.Network.NetworkRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helper class which performs searches automatically on its own thread, making searching
 * easier.
 */
@SuppressWarnings("UnusedDeclaration")
public class SearchController {

    //Context for searching, notifications, etc.
    Context ctx = null;

    //Handler used for posting results to the UI thread.
    Handler handler = null;

    //Thread used for searching.
    Thread thread = null;

    //Search query
    String searchQuery = "";

    //Current array of conversations and contacts matching the current search query.
    ArrayList<Conversation> conversations = new ArrayList<Conversation>();
    ArrayList<Contact> contacts = new ArrayList<Contact>();

    //Public conversations matching the current search on the server. This replaces the set of
    //any previous conversations.
    ArrayList<PublicConversation> publicConversations = new ArrayList<PublicConversation>();

    //Current network request for using the publicSearch API on the server.
    NetworkRequest publicSearchRequest = null;

    /**
     * Initializes the search controller.
     */
    public SearchController(Context ctx) {
        this.ctx = ctx;
        // The handler is bound to the main looper, so the notification from the search thread is
        // delivered on the UI thread.
        this.handler = new Handler(ctx.getMainLooper());
        // The initial query is empty, so the lists start as a full copy of the database.
        refresh();
    }

    /**
     * Sets the current search query, and automatically triggers a search.
     */
    public void setSearchQuery(String q) {
        searchQuery = q;
        refresh();
    }

    /**
     * Obtains the set of conversations matching the search string. If no search string is set,
     * Or the set is empty, it matches all conversations in the Database.
     */
    public List<Conversation> getConversations() {
        return conversations;
    }

    /**
     * Obtains a matching list of contacts in addressbook.
     */
    public List<Contact> getContacts() {
        return contacts;
    }

    /**
     * Obtains a list of public conversations.
     */
    public List<PublicConversation> getPublicConversations() {

        return publicConversations;
    }

    /**
     * Obtains the current search query.
     */
    public String getSearchQuery() {
        return searchQuery;
    }

    /**
     * Returns true if a search query is currently set.
     */
    public boolean isSearchActive() {
        // Only the empty string counts as inactive, so a query made of spaces still runs a search.
        return !searchQuery.isEmpty();
    }

    /**
     * Stops any outstanding searches and kills the search thread.
     */
    public void stopSearch() {
        if (thread != null) {
            // interrupt() only sets a flag. The old thread keeps running until its next
            // Thread.interrupted() check in _search().
            thread.interrupt();
            thread = null;
        }
        if (publicSearchRequest != null) {
            // cancel() only marks the request, and its delegate is no longer called once it is
            // cancelled.
            publicSearchRequest.cancel();
            publicSearchRequest = null;
        }
    }

    /**
     * Starts a search thread that searches the database for matches.
     */
    void startSearch() {
        // Each new query first stops the previous thread and cancels the previous server request,
        // so a cancelled request's results are never delivered.
        stopSearch();
        thread = new Thread() {
            @Override
            public void run() {
                _search();
            }
        };
        thread.setName("Conversation and Contact Search Thread");
        thread.start();

        //Search server for conversations...
        try {
            JSONObject obj = new JSONObject();
            obj.put("query", searchQuery);
            publicSearchRequest = NetworkRequest.send(ctx, "/publicSearch", obj, new NetworkRequest.Delegate() {
                @Override
                public void progress(int send, int sendTtl, int recv, int recvTtl) {

                }

                @Override
                public void success(JSONObject data) {

                    JSONArray results = data.optJSONArray("results");

                    ArrayList<PublicConversation> convos = new ArrayList<PublicConversation>(results.length());
                    for (int i = 0; i < results.length(); i++) {
                        JSONObject result = results.optJSONObject(i);
                        String nid = result.optString("id");
                        // Conversations already stored in the local database are left out of the
                        // public results.
                        if (Database.sharedInstance(ctx).getConversation(nid) == null) {
                            PublicConversation pc = new PublicConversation();
                            pc.serverId = nid;
                            pc.name = result.optString("title");
                            convos.add(pc);
                        }
                    }
                    // The list is replaced, not modified, so a reference taken earlier from
                    // getPublicConversations() keeps the previous results.
                    publicConversations = convos;
                    publicSearchRequest = null;
                    NotificationCenter.trigger("SearchControllerUpdated");
                }

                @Override
                public void failed(String err, JSONObject data) {
                    publicSearchRequest = null;
                    // On failure the list is emptied in place and listeners are still notified, so
                    // stale server results disappear.
                    publicConversations.clear();
                    NotificationCenter.trigger("SearchControllerUpdated");
                }
            });
        } catch (Exception e) {
            // A failure to build the request body is only logged. Local results still arrive from
            // the thread started above.
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the current conversations and contacts list.
     */
    public void refresh() {
        //Copy database's data over
        if (searchQuery.isEmpty()) {
            stopSearch();
            conversations.clear();
            // With no query, the lists are refilled in place from the database and server results
            // are dropped. getContacts() can return null, so contacts are only added when present.
            conversations.addAll(Database.sharedInstance(null).getConversations(true));
            contacts.clear();
            if (Database.sharedInstance(null).getContacts() != null)
                contacts.addAll(Database.sharedInstance(null).getContacts());
            publicConversations.clear();
        } else {
            startSearch();
        }
    }

    /**
     * Searches the database for matches according to the given search query and stores
     * them in a temporary list. Triggers the controller to refresh with the new list
     * after searching.
     */
    void _search() {

        if (Thread.interrupted()) return;

        // The query is lowercased with a fixed locale so matching does not change with the device
        // language. Splitting on single spaces means "ann  lee" yields an empty word, which every
        // string contains, so extra spaces exclude nothing.
        final String[] words = searchQuery.toLowerCase(Locale.ENGLISH).split(" ");

        //Copy over list references to guard against list changions mid-loop
        final List<Conversation> origConvos = Database.sharedInstance(null).conversations;
        final List<Contact> origContacts = Database.sharedInstance(null).contacts;
        // The lists are copied so matching iterates over private snapshots while the database
        // lists may change.
        final ArrayList<Conversation> allConvos = new ArrayList<Conversation>(origConvos);
        final ArrayList<Contact> allContacts;
        if (origContacts == null) allContacts = new ArrayList<Contact>();
        else allContacts = new ArrayList<Contact>(origContacts);

        if (Thread.interrupted()) return;

        ArrayList<Conversation> foundConvos = new ArrayList<Conversation>(allConvos.size());
        // A conversation matches only when every word occurs in its search string, in any order.
        // For example, "lee ann" matches a string containing "ann lee".
        for (Conversation convo : allConvos) {
            String searchString = convo.getSearchString();
            boolean found = true;
            for (String word : words) {
                if (searchString.contains(word)) {
                    if (Thread.interrupted()) return;
                } else {
                    found = false;
                    break;
                }
            }
            if (found) {
                foundConvos.add(convo);
            }
        }

        ArrayList<Contact> foundContacts = new ArrayList<Contact>(allContacts.size());
        for (Contact contact : allContacts) {
            String searchString = contact.getSearchString();
            boolean found = true;
            for (String word : words) {
                if (searchString.contains(word)) {
                    if (Thread.interrupted()) return;
                } else {
                    found = false;
                    break;
                }
            }
            if (found) {
                foundContacts.add(contact);
            }
        }

        // This is the last interrupt check. A thread stopped before here never overwrites the
        // published lists.
        if (Thread.interrupted()) return;

        //Post completion back to the UI thread
        conversations = foundConvos;
        contacts = foundContacts;
        handler.post(new Runnable() {
            @Override
            public void run() {
                NotificationCenter.trigger("SearchControllerUpdated");
            }
        });
    }
}
