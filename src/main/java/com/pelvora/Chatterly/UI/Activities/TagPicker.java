/*
 * Lists every tag in the database and returns the one the user taps to the calling activity, as
 * the "tag" extra with RESULT_OK. refresh rebuilds the list on resume and on any "ContactUpdated"
 * notification while the screen is in the foreground. On first open, a one-time explanatory dialog
 * is shown, tracked by the "firstRun.inviteTag" preference.
 */
package com.pelvora.Chatterly.UI.Activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.pelvora.Chatterly.Database.ChatterlyApplication;
import com.pelvora.Chatterly.Database.Database;
import com.pelvora.Chatterly.Database.NotificationCenter;
import com.pelvora.Chatterly.R;
import com.pelvora.Chatterly.UI.Views.ItemListAdapter;
import com.pelvora.Chatterly.UI.Views.ListItem;
import com.pelvora.Chatterly.Utils.AlertUtils;

public class TagPicker extends Activity implements NotificationCenter.NotificationDelegate, AdapterView.OnItemClickListener {

    ListView list = null;
    ItemListAdapter tagAdapter = new ItemListAdapter();
    TextView emptyText = null;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        /* Display invite tag dialog, if necessary */
        SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag is written right after show(), so the dialog appears only once even if the user
        // leaves without dismissing it.
        if(!pm.getBoolean("firstRun.inviteTag", false)){
            AlertUtils.getStringAlertDialog(this, R.string.firstrun_invitetag_title, R.string.firstrun_invitetag_text).show();
            SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
            e.putBoolean("firstRun.inviteTag", true);
            e.apply();
        }

        /* Create UI */
        int id = 1;
        RelativeLayout layout = new RelativeLayout(this);
        setContentView(layout);

        emptyText = new TextView(this);
        emptyText.setId(id++);
        emptyText.setGravity(Gravity.CENTER);
        emptyText.setText("No tags");
        emptyText.setTextAppearance(this, android.R.style.TextAppearance_Small);
        emptyText.setTextColor(0xFFCCCCCC);
        emptyText.setPadding(0, 40, 0, 40);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // There is no entry field here, so emptyText and list share the top of the layout. refresh
        // shows exactly one of them.
        layout.addView(emptyText, lp);

        list = new ListView(this);
        list.setAdapter(tagAdapter);
        list.setId(id++);
        list.setVisibility(View.GONE);
        list.setOnItemClickListener(this);
        lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.addView(list, lp);
    }

    @Override
    protected void onResume(){
        super.onResume();

        /* Watch for tag changes */
        NotificationCenter.register("ContactUpdated", this);

        /* Load tags */
        refresh();

        /* Report screen to analytics */
        ChatterlyApplication.getTracker(this).setScreenName("Tag Selector");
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
        // A change to any contact refreshes the list, because it shows the tags of the whole
        // database.
        if(notification.equals("ContactUpdated")){
            refresh();
        }
    }

    void refresh(){
        /* Clear tag list */
        tagAdapter.clear();

        /* Populate */
        for(String tag : Database.sharedInstance(this).getTags())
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

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        /* Get tag name */
        String tag = (String) tagAdapter.getItem(position);

        /* Pass back to parent activity */
        Intent i = new Intent();
        i.putExtra("tag", tag);
        // Finishing with RESULT_OK delivers the Intent to the caller's onActivityResult. Leaving
        // without a tap returns RESULT_CANCELED with no data.
        setResult(Activity.RESULT_OK, i);
        finish();
    }
}
