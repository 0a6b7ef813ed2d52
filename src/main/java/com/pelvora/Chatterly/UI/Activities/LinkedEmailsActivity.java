/*
 * Lists the email addresses linked to the account and lets the user add new ones. The list is
 * built from address hashes fetched from "/getSettings", and new addresses are sent to
 * "/addAddress". linkedEmails is static, so it outlives any single instance of the activity;
 * update merges server entries into it by hash, and refresh rebuilds the list adapter from it.
 * update reads only addressHash and verified from each server entry, so an address is known in
 * clear only after the user enters it here: addEmail hashes the input the same way and, on a
 * match, fills in the address instead of sending a request. While the cache is empty, a spinner
 * hides the other views until the first response arrives.
 */
package com.pelvora.Chatterly.UI.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.pelvora.Chatterly.Database.ChatterlyApplication;
import com.pelvora.Chatterly.Network.NetworkRequest;
import com.pelvora.Chatterly.Security.Security;
import com.pelvora.Chatterly.UI.Views.ItemListAdapter;
import com.pelvora.Chatterly.UI.Views.ListItem;
import com.pelvora.Chatterly.Utils.EmailUtils;
import com.pelvora.Chatterly.Utils.ErrorUtils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LinkedEmailsActivity extends Activity {

    /**
     * One row of the list; hash is the key for all matching, email stays empty until the user
     * types the address on this screen, and verified comes from the server.
     */
    static public class LinkedEmail {
        public String hash = "";
        public String email = "";
        public boolean verified = false;

        /**
         * True only when the clear address has been filled in, which happens solely through
         * addEmail.
         */
        public boolean hasEmail(){
            return (email != null && !email.isEmpty());
        }
    }

    /**
     * Static, so it is shared by every instance and kept after finish; reopening the screen shows
     * the cached rows at once while update asks the server again.
     */
    static ArrayList<LinkedEmail> linkedEmails = new ArrayList<LinkedEmail>();

    ListView list = null;
    /**
     * Created along with the activity so it exists before onCreate attaches it to the list.
     */
    ItemListAdapter listAdapter = new ItemListAdapter();

    ProgressBar loadingBar = null;
    TextView infoText = null;
    Button addBtn = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout layout = new RelativeLayout(this);
        setContentView(layout);

        int cid = 1; // Next component ID

        loadingBar = new ProgressBar(this);
        loadingBar.setId(cid++);
        loadingBar.setIndeterminate(true);
        loadingBar.setPadding(20, 20, 20, 20);
        RelativeLayout.LayoutParams loadingParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        loadingParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(loadingBar, loadingParams);

        list = new ListView(this);
        list.setAdapter(listAdapter);
        list.setId(cid++);
        list.setVisibility(View.GONE);
        RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        layout.addView(list, listParams);
        registerForContextMenu(list);

        infoText = new TextView(this);
        infoText.setId(cid++);
        infoText.setText("To protect your privacy, your addresses are not stored on our server. You can add an address again to see if it has been added before.");
        infoText.setTextAppearance(this, android.R.style.TextAppearance_Small);
        infoText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        infoText.setPadding(10, 10, 10, 10);
        infoText.setVisibility(View.GONE);
        RelativeLayout.LayoutParams infoParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // Stacks the info text below the list and the add button below the info text.
        infoParams.addRule(RelativeLayout.BELOW, list.getId());
        layout.addView(infoText, infoParams);

        addBtn = new Button(this);
        addBtn.setId(cid++);
        addBtn.setText("Add Email Address");
        addBtn.setVisibility(View.GONE);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addEmail();
            }
        });
        RelativeLayout.LayoutParams addParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        addParams.addRule(RelativeLayout.BELOW, infoText.getId());
        layout.addView(addBtn, addParams);

        // update both sets the initial visibility and starts the server request.
        update();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Send a screen name to Google Analytics
        ChatterlyApplication.getTracker(this).setScreenName("Linked Emails");
        ChatterlyApplication.getTracker(this).send(new HitBuilders.AppViewBuilder().build());
    }

    void update(){
        // An empty cache means nothing is known yet, so only the spinner is shown; otherwise the
        // cached rows appear right away.
        if (linkedEmails.size() == 0) {
            loadingBar.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
            addBtn.setVisibility(View.GONE);
            infoText.setVisibility(View.GONE);
        } else {
            loadingBar.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
            addBtn.setVisibility(View.VISIBLE);
            infoText.setVisibility(View.VISIBLE);

            // Show the known addresses while the request runs
            refresh();
        }

        try {
            JSONObject dict = new JSONObject();
            // The request body is an empty JSON object.
            NetworkRequest.send(this, "/getSettings", dict, new NetworkRequest.Delegate() {
                @Override
                public void success(JSONObject data) {

                    // All views are shown on success, whichever branch update took at the start.
                    loadingBar.setVisibility(View.GONE);
                    list.setVisibility(View.VISIBLE);
                    addBtn.setVisibility(View.VISIBLE);
                    infoText.setVisibility(View.VISIBLE);

                    // Merges by hash: a known hash only has verified updated, and an unknown one
                    // is added with no address. Entries missing from the response are kept. For
                    // example, a cache [A with address, B] and a response [B verified, C] gives A
                    // unchanged, B verified and C added without an address.
                    JSONArray addrs = data.optJSONArray("addresses");
                    for (int i = 0; i < addrs.length(); i++){
                        JSONObject o = addrs.optJSONObject(i);
                        String hash = o.optString("addressHash");
                        boolean verified = o.optBoolean("verified");

                        boolean found = false;
                        for (LinkedEmail linked : linkedEmails) {
                            if (linked.hash.equals(hash)) {
                                found = true;
                                linked.verified = verified;
                                break;
                            }
                        }
                        if (!found){
                            LinkedEmail linked = new LinkedEmail();
                            linked.hash = hash;
                            linked.verified = verified;
                            linkedEmails.add(linked);
                        }
                    }
                    refresh();
                }

                @Override
                public void failed(String error, JSONObject data) {
                    // A failed load closes the screen and then shows the error as a toast.
                    finish();
                    ErrorUtils.showToast(LinkedEmailsActivity.this, "Error getting info", error);
                }

                @Override
                public void progress(int sent, int sendTotal, int received, int receiveTotal) {

                }
            });
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    void refresh(){
        // Clears and rebuilds every row from linkedEmails, so the list always mirrors the cache in
        // its order.
        listAdapter.clear();

        for (LinkedEmail linked : linkedEmails) {
            listAdapter.add(new ListItem(linked));
        }

        listAdapter.notifyDataSetChanged();
    }

    void addEmail(){
        final LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);

        TextView tv = new TextView(this);
        tv.setText("Enter an email address below.");
        tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        tv.setTextAppearance(this, android.R.style.TextAppearance_Small);
        tv.setPadding(10, 10, 10, 10);
        ll.addView(tv);

        final EditText msg = new EditText(this);
        msg.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        ll.addView(msg);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Add Address");
        builder.setView(ll);
        builder.setNeutralButton("Cancel", null);
        builder.setPositiveButton("Add", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Passes the raw text; trimming and lowercasing are applied only for the hash in
                // addEmail(String).
                addEmail(msg.getText().toString());
            }
        });
        builder.show();
    }

    void addEmail(final String email){
        if (EmailUtils.verifyEmail(email)) {
            // Create the hash of the email address
            final String hash = Security.md5(email.trim().toLowerCase(Locale.ENGLISH));

            // Check if the email address has been added before
            boolean found = false;
            // A matching hash means the address is already linked: it is only revealed in that
            // row, with no request, and the else branch below tells the user it was already added.
            for (LinkedEmail linked : linkedEmails) {
                if (linked.hash.equals(hash)) {
                    found = true;
                    linked.email = email;
                    listAdapter.notifyDataSetChanged();
                    break;
                }
            }
            if (!found) {
                // Add the email
                try {
                    // The modal progress dialog stays up until one of the callbacks dismisses it.
                    final ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage("Adding email address...");
                    dialog.setIndeterminate(true);
                    dialog.show();

                    JSONObject dict = new JSONObject();
                    // Both the address and its hash are sent.
                    dict.put("address", email);
                    dict.put("addressHash", hash);
                    NetworkRequest.send(this, "/addAddress", dict, new NetworkRequest.Delegate() {
                        @Override
                        public void success(JSONObject data) {
                            dialog.dismiss();

                            // The new entry starts unverified; only a later getSettings response
                            // can set verified.
                            LinkedEmail linked = new LinkedEmail();
                            linked.hash = hash;
                            linked.email = email;
                            linkedEmails.add(linked);
                            refresh();

                            Toast.makeText(LinkedEmailsActivity.this, "Verification email sent to " + email, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void failed(String error, JSONObject data) {
                            dialog.dismiss();
                            ErrorUtils.showToast(LinkedEmailsActivity.this, "Error adding address", error);
                        }

                        @Override
                        public void progress(int sent, int sendTotal, int received, int receiveTotal) {

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(this, "Address already added", Toast.LENGTH_SHORT).show();
            }
        } else {
            // Input rejected by EmailUtils.verifyEmail is not hashed or sent.
            Toast.makeText(this, "Please enter a valid email.", Toast.LENGTH_SHORT).show();
        }
    }

}
