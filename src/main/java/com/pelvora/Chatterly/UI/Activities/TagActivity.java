/*
 * Shows the tags of the contact named by the "contactId" intent extra. Tags are added through an
 * autocompleting field, with suggestions from every tag in the Database, and removed through a
 * long-press context menu. Edits go through Contact.addTag and Contact.removeTag. The list itself
 * is rebuilt only by refresh, which runs on resume and whenever a "ContactUpdated" notification
 * carries this same Contact object while the screen is in the foreground.
 */
package com.pelvora.Chatterly.UI.Activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.pelvora.Chatterly.Database.ChatterlyApplication;
import com.pelvora.Chatterly.Database.Contact;
import com.pelvora.Chatterly.Database.Database;
import com.pelvora.Chatterly.Database.NotificationCenter;
import com.pelvora.Chatterly.UI.Views.ItemListAdapter;
import com.pelvora.Chatterly.UI.Views.ListItem;

public class TagActivity extends Activity implements NotificationCenter.NotificationDelegate {

    /**
     * Set once in onCreate. If no contact matches the extra, the activity finishes before any view
     * is built.
     */
    Contact contact = null;
    ListView list = null;
    /**
     * Holds this contact's tags for the list. allTagsAdapter holds every known tag as suggestions
     * for the entry field.
     */
    ItemListAdapter tagAdapter = new ItemListAdapter();
    ArrayAdapter<String> allTagsAdapter = null;
    TextView emptyText = null;
    AutoCompleteTextView tagEntry = null;
    /**
     * The tag under the long-press, recorded when the menu opens and read when "Remove" is chosen.
     */
    String contextTag = null;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        /* Find contact */
        contact = Database.sharedInstance(this).getContact(getIntent().getStringExtra("contactId"));
        if(contact == null){
            Toast.makeText(this, "Unable to find contact", Toast.LENGTH_SHORT).show();
            finish();
            return;
        } else
            setTitle("Tags for " + contact.getDisplayName());

        /* Create UI */
        int id = 1;
        RelativeLayout layout = new RelativeLayout(this);
        setContentView(layout);

        allTagsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line);
        tagEntry = new AutoCompleteTextView(this);
        this.tagEntry.setId(id++);
        tagEntry.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_CLASS_TEXT);
        tagEntry.setImeOptions(EditorInfo.IME_ACTION_GO | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        tagEntry.setAdapter(allTagsAdapter);
        tagEntry.setHint("Add tag");
        // Every editor action, not only GO, triggers addTag. Returning true marks the action as
        // handled.
        tagEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                addTag();
                return true;
            }
        });
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.addView(tagEntry, lp);

        emptyText = new TextView(this);
        this.emptyText.setId(id++);
        emptyText.setGravity(Gravity.CENTER);
        emptyText.setText("No tags");
        emptyText.setTextAppearance(this, android.R.style.TextAppearance_Small);
        emptyText.setTextColor(0xFFCCCCCC);
        emptyText.setPadding(0, 40, 0, 40);
        lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // emptyText and list are both placed directly below the entry field, in the same spot.
        // refresh makes exactly one of them visible.
        lp.addRule(RelativeLayout.BELOW, tagEntry.getId());
        layout.addView(emptyText, lp);

        list = new ListView(this);
        list.setAdapter(tagAdapter);
        this.list.setId(id++);
        list.setVisibility(View.GONE);
        lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, tagEntry.getId());
        layout.addView(list, lp);
        // Enables the long-press menu built in onCreateContextMenu.
        registerForContextMenu(list);
    }

    @Override
    protected void onResume(){
        super.onResume();

        /* Watch for tag changes */
        NotificationCenter.register("ContactUpdated", this);

        /* Load tags */
        refresh();

        /* Report screen to analytics */
        ChatterlyApplication.getTracker(this).setScreenName("Set Tags");
        ChatterlyApplication.getTracker(this).send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    protected void onPause(){
        super.onPause();

        /* Stop watch tags */
        NotificationCenter.unregister(this);
    }

    @Override
    public void notified(String notification, Object data){
        if(notification.equals("ContactUpdated")){
            // This is a reference comparison: only the same Contact instance triggers a refresh,
            // and updates to any other contact are ignored.
            if(data == contact){
                refresh();
            }
        }
    }

    /**
     * Both adapters are cleared first so that repeated calls rebuild the lists rather than append
     * duplicates.
     */
    void refresh(){
        /* Clear tag list */
        tagAdapter.clear();
        allTagsAdapter.clear();

        /* Populate */
        allTagsAdapter.addAll(Database.sharedInstance(this).getTags());
        for(String tag : contact.getTags())
            tagAdapter.add(new ListItem(tag, ListItem.FLAG_SMALLTEXT));

        /* Check for empty */
        if(tagAdapter.getCount() == 0){
            emptyText.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
        }

        /* Update adapter */
        tagAdapter.notifyDataSetChanged();
    }

    void addTag(){
        /* Get value */
        String newTag = tagEntry.getText().toString().trim();
        // The field is cleared before the checks, so blank or duplicate input simply disappears
        // without a message.
        tagEntry.setText("");
        if(newTag.isEmpty())
            return;

        /* Check for duplicate */
        if(contact.getTags().contains(newTag))
            return;

        /* Add to contact */
        contact.addTag(this, newTag);

        /* Report tag event */
        ChatterlyApplication.getTracker(this).send(new HitBuilders.EventBuilder()
                .setCategory("usage")
                .setAction("tag")
                .setLabel("Add Tag")
                .build());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if(v == list){
            /* Determine index */
            AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // The cast relies on the list's adapter returning the tag text for a position.
            contextTag = (String) list.getItemAtPosition(acmi.position);

            /* Populate */
            menu.add("Remove");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Titles other than "Remove" are passed to the superclass.
        if(item.getTitle().equals("Remove")){
            /* Remove tag from contact */
            contact.removeTag(this, contextTag);

            /* Report tag event */
            ChatterlyApplication.getTracker(this).send(new HitBuilders.EventBuilder()
                    .setCategory("usage")
                    .setAction("tag")
                    .setLabel("Remove Tag")
                    .build());

            return true;
        } else
            return super.onContextItemSelected(item);
    }
}
