package com.pelvora.Chatterly.UI.Activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.pelvora.Chatterly.Database.ChatterlyApplication;
import com.pelvora.Chatterly.Database.Conversation;
import com.pelvora.Chatterly.Database.Database;
import com.pelvora.Chatterly.Database.Message;
import com.pelvora.Chatterly.Database.NotificationCenter;
import com.pelvora.Chatterly.R;
import com.pelvora.Chatterly.Security.Security;
import com.pelvora.Chatterly.UI.Views.DarkTopBottomView;
import com.pelvora.Chatterly.UI.Views.ItemListAdapter;
import com.pelvora.Chatterly.UI.Views.ListItem;
import com.pelvora.Chatterly.UI.Views.WallpaperView;
import com.pelvora.Chatterly.UI.Widgets.WidgetView;
import com.pelvora.Chatterly.Utils.AlertUtils;
import com.pelvora.Chatterly.Utils.ErrorUtils;
import com.pelvora.Chatterly.Utils.ImageUtils;
import com.pelvora.Chatterly.Utils.StringUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Screen for one conversation. It shows the messages with date headers, or an unlock button while
 * locked, plus a composer with mask, anonymous and autodestruct options. It listens to
 * NotificationCenter only while resumed.
 */
public class ConversationActivity extends Activity implements TextWatcher, NotificationCenter.NotificationDelegate, AdapterView.OnItemClickListener
{
    //this is the conversation this activity is responsible for
    Conversation conversation = null;

    //this is text input edittext
    EditText textInput = null;

    //this is the view adapter to retrieve list items
    ItemListAdapter listAdapter = null;

    //this is the title and middle label (used in the center when no items are shown)
    TextView middleLbl = null, titleLbl = null;
    /**
     * Holds ListItems: date headers and Messages.
     */
    ListView list = null;

    //menu, attachment and send buttons
    ImageButton menuBtn = null, attachmentBtn = null, sendBtn = null;

    //unlock button, shown only if the conversation is locked
    Button unlockBtn = null;

    //mask button to toggle whether or not to send messages masked as system messages
    ToggleButton maskBtn = null;

    //anonymous button to toggle anonymous messages
    ToggleButton anonymousBtn = null;

    //autodestruct button
    ToggleButton autodestructBtn = null;

    //used to keep track of when the list is first draw, to automatically scroll to the bottom on join only
    boolean scrolled = false;

    //these are the different results literals returned from the filechooser and other activities
    static final int CHOOSER_RESULT = 1;

    //this is the last temp photo file
    static File lastTempPhotoFile = null;

    //builds the UI.
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        //super
        super.onCreate(savedInstanceState);

        //get prefs
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // showOptions hides the toggle row and changes where the bottom bar is anchored. It's read
        // only here, so a change takes effect when the activity is created again.
        boolean showOptions = prefs.getBoolean("ui.showMessageOptions", false);

        //check if we have a hardware menu button
        boolean hasHardwareMenuButton = ViewConfiguration.get(this).hasPermanentMenuKey();

        //IDs we'll need for the UI
        int wallpaperId = 1, titleId = wallpaperId+1, menuId = titleId+1, bottomBtnId = menuId+1, maskId = bottomBtnId+1, anonymousId = maskId+1,
        autodestructId = anonymousId+1, bottomBarId = autodestructId+1, attachmentId = bottomBarId+1, sendId = attachmentId+1, textInputId = sendId+1, listId = textInputId+1,
                middleId = listId+1;

        //this is the container relative layout
        RelativeLayout layout = new RelativeLayout(this);
        setContentView(layout);

        //setup wallpaper
        WallpaperView wallpaper = new WallpaperView(this);
        // IDs only need to be distinct within this layout; RelativeLayout rules (BELOW, ABOVE,
        // LEFT_OF) find siblings by them.
        wallpaper.setId(wallpaperId);
        wallpaper.setBlurLevel(1.0f);
        RelativeLayout.LayoutParams wallpaperLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        wallpaperLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        wallpaperLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // Added first so it draws under every other child; darkBG is added next and draws over it.
        layout.addView(wallpaper, wallpaperLP);

        //setup dark background view
        DarkTopBottomView darkBG = new DarkTopBottomView(this);
        darkBG.setBottomVisible(false);
        RelativeLayout.LayoutParams darkBGLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        darkBGLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        darkBGLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layout.addView(darkBG, darkBGLP);

        //setup title label
        titleLbl = new TextView(this);
        titleLbl.setId(titleId);
        titleLbl.setTextAppearance(this, android.R.style.TextAppearance_Large);
        titleLbl.setText("Conversation");
        titleLbl.setTextColor(0xFFFFFFFF);
        titleLbl.setShadowLayer(2, 0, 1, 0xFF000000);
        titleLbl.setPadding(10, 20, 10, 20);
        titleLbl.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams titleLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        titleLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layout.addView(titleLbl, titleLP);

        //setup menu button, hidden if the device has a permanent menu button
        menuBtn = new ImageButton(this);
        menuBtn.setId(menuId);
        menuBtn.setImageResource(android.R.drawable.ic_menu_share);
        menuBtn.setPadding(10, 20, 10, 20);
        menuBtn.setBackground(null);
        // Hidden when there's a permanent menu key, which opens onCreateOptionsMenu directly;
        // otherwise this button shows the same items as a popup.
        menuBtn.setVisibility(hasHardwareMenuButton ? View.GONE : View.VISIBLE);
        menuBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //show menu
                showMenu();
            }
        });
        RelativeLayout.LayoutParams menuLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        menuLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        menuLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layout.addView(menuBtn, menuLP);

        //this is the layout that holds the message option toggle buttons at the bottom
        LinearLayout bottomBtnLayout = new LinearLayout(this);
        bottomBtnLayout.setId(bottomBtnId);
        bottomBtnLayout.setBackgroundColor(0xAA000000);
        bottomBtnLayout.setVisibility(showOptions ? LinearLayout.VISIBLE : LinearLayout.GONE);
        RelativeLayout.LayoutParams bottomBtnLayoutLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        bottomBtnLayoutLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layout.addView(bottomBtnLayout, bottomBtnLayoutLP);

        //load prefs
        boolean sendMasked = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ui.sendMasked", false);

        //setup mask toggle button
        maskBtn = new ToggleButton(this);
        maskBtn.setId(maskId);
        maskBtn.setTextOff("Mask Off");
        maskBtn.setTextOn("Mask On");
        // The saved value is restored before the listener is attached. That way loading it doesn't
        // call setMasked, write the preference back or show the first-run dialog.
        maskBtn.setChecked(sendMasked);
        maskBtn.setText(sendMasked ? maskBtn.getTextOn() : maskBtn.getTextOff());
        maskBtn.setTextSize(12);
        maskBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                //set masked
                setMasked(b);
            }
        });
        LinearLayout.LayoutParams maskBtnLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        maskBtnLP.weight = 1;
        bottomBtnLayout.addView(maskBtn, maskBtnLP);

        //load prefs
        boolean sendAnonymous = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ui.sendAnonymous", false);

        //setup anonymious toggle button
        anonymousBtn = new ToggleButton(this);
        anonymousBtn.setId(anonymousId);
        anonymousBtn.setTextOff("Anonymous Off");
        anonymousBtn.setTextOn("Anonymous On");
        // Same order as the mask button: restore first, then attach the listener.
        anonymousBtn.setChecked(sendAnonymous);
        anonymousBtn.setText(sendAnonymous ? anonymousBtn.getTextOn() : anonymousBtn.getTextOff());
        anonymousBtn.setTextSize(12);
        anonymousBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                //set anonymous
                setAnonymous(b);
            }
        });
        LinearLayout.LayoutParams anonymousBtnLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        anonymousBtnLP.weight = 1;
        bottomBtnLayout.addView(anonymousBtn, anonymousBtnLP);

        //setup autodestruct toggle button
        autodestructBtn = new ToggleButton(this);
        autodestructBtn.setId(autodestructId);
        autodestructBtn.setTextOff("Autodestruct Off");
        autodestructBtn.setTextOn("Autodestruct On");
        autodestructBtn.setText(autodestructBtn.getTextOff());
        autodestructBtn.setTextSize(12);
        // 0 means off. Any other value is the number of seconds and is shown on the button, so 15
        // gives "Autodestruct 15s".
        int autodestruct = PreferenceManager.getDefaultSharedPreferences(this).getInt("ui.sendAutodestruct", 0);
        if (autodestruct == 0)
        {
            autodestructBtn.setChecked(false);
            autodestructBtn.setText(autodestructBtn.getTextOff());
        }
        else
        {
            autodestructBtn.setChecked(true);
            autodestructBtn.setTextOn("Autodestruct " + autodestruct + "s");
            autodestructBtn.setText(autodestructBtn.getTextOn());
        }
        autodestructBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                //set the autodestruct time
                setAutodestruct(b);
            }
        });
        LinearLayout.LayoutParams autodestructBtnLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        autodestructBtnLP.weight = 1.0f;
        bottomBtnLayout.addView(autodestructBtn, autodestructBtnLP);

        //this is the bottom bar that holds the buttons at the currently visible bottom of the screen
        RelativeLayout bottomBar = new RelativeLayout(this);
        bottomBar.setId(bottomBarId);
        bottomBar.setBackgroundColor(0xAA000000);
        RelativeLayout.LayoutParams bottomBarLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The bottom bar sits above the toggle row when it's shown, otherwise at the bottom edge.
        if (showOptions) bottomBarLP.addRule(RelativeLayout.ABOVE, bottomBtnLayout.getId());
        else bottomBarLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layout.addView(bottomBar, bottomBarLP);

        //setup attachment button
        attachmentBtn = new ImageButton(this);
        attachmentBtn.setId(attachmentId);
        attachmentBtn.setImageResource(R.drawable.attachment_icon);
        attachmentBtn.setBackgroundColor(Color.TRANSPARENT);
        attachmentBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //show attachment picker
                attachmentBtnClicked();
            }
        });
        RelativeLayout.LayoutParams attachmentBtnLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        attachmentBtnLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        attachmentBtnLP.addRule(RelativeLayout.CENTER_VERTICAL);
        bottomBar.addView(attachmentBtn, attachmentBtnLP);

        //setup send button
        sendBtn = new ImageButton(this);
        sendBtn.setId(sendId);
        sendBtn.setImageResource(R.drawable.send_icon);
        sendBtn.setBackgroundColor(Color.TRANSPARENT);
        // Starts GONE; after the first text change onTextChanged only switches it between VISIBLE
        // and INVISIBLE.
        sendBtn.setVisibility(View.GONE);
        sendBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                //send message
                sendMsg();
            }
        });
        RelativeLayout.LayoutParams sendBtnLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        sendBtnLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        sendBtnLP.addRule(RelativeLayout.CENTER_VERTICAL);
        bottomBar.addView(sendBtn, sendBtnLP);

        //setup edittext box
        textInput = new EmojiconEditText(this);
        textInput.setId(textInputId);
        textInput.setPadding(10, 10, 10, 10);
        textInput.setBackgroundColor(Color.TRANSPARENT);
        textInput.setHint("Enter message...");
        textInput.setHintTextColor(0xFF888888);
        textInput.setTextColor(0xFFFFFFFF);
        textInput.addTextChangedListener(this);
        textInput.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        textInput.setMaxLines(5);
        RelativeLayout.LayoutParams textInputLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Anchored left of the attachment button. Send sits in the same spot, so the input width
        // stays the same when they swap.
        textInputLP.addRule(RelativeLayout.LEFT_OF, attachmentBtn.getId());
        bottomBar.addView(textInput, textInputLP);

        //setup list view
        listAdapter = new ItemListAdapter();
        list = new ListView(this);
        list.setId(listId);
        list.setAdapter(listAdapter);
        list.setDivider(null);
        list.setDividerHeight(0);
        // TRANSCRIPT_MODE_NORMAL scrolls to new items only when the list is already at the bottom.
        list.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        list.setOnItemClickListener(this);
        list.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                //check for down to disable system mask, and up to enable system mask
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN)
                    Message.setMaskSystem(false);
                else if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP)
                    Message.setMaskSystem(true);

                //return false to continue with handling
                return false;
            }
        });
        RelativeLayout.LayoutParams listLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The list fills the space between title and bottom bar; the middle label uses the same
        // bounds.
        listLP.addRule(RelativeLayout.BELOW, titleLbl.getId());
        listLP.addRule(RelativeLayout.ABOVE, bottomBar.getId());
        layout.addView(list, listLP);
        // A long press on the list calls onCreateContextMenu.
        registerForContextMenu(list);

        //setup middle label
        middleLbl = new TextView(this);
        middleLbl.setId(middleId);
        middleLbl.setPadding(30, 0, 30, 0);
        middleLbl.setTextColor(0xFFCCCCCC);
        middleLbl.setGravity(Gravity.CENTER);
        middleLbl.setVisibility(View.GONE);
        middleLbl.setShadowLayer(2, 0, 1, 0xFF000000);
        RelativeLayout.LayoutParams middleLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        middleLP.addRule(RelativeLayout.BELOW, titleLbl.getId());
        middleLP.addRule(RelativeLayout.ABOVE, bottomBar.getId());
        layout.addView(middleLbl, middleLP);

        //setup unlock button
        unlockBtn = new Button(this);
        unlockBtn.setText("Unlock");
        unlockBtn.setTextAppearance(this, android.R.style.TextAppearance_Large);
        unlockBtn.setTextColor(0xFF88BBFF);
        unlockBtn.setBackground(null);
        unlockBtn.setVisibility(View.GONE);
        unlockBtn.setShadowLayer(2, 0, 1, 0xFF000000);
        unlockBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //do unlock stuff
                doUnlock();
            }
        });
        bottomBarLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        bottomBarLP.addRule(RelativeLayout.CENTER_IN_PARENT);
        // bottomBarLP is only reused as a variable; the bottom bar keeps the params it was added
        // with.
        layout.addView(unlockBtn, bottomBarLP);

        //handle intent
        onNewIntent(getIntent());
    }

    //this is called when a new instance of this activity is started
    @Override
    protected void onNewIntent(Intent intent)
    {
        //super
        super.onNewIntent(intent);

        //set conversation to null
        conversation = null;

        //update intent
        setIntent(intent);

        //set scrolled to false
        scrolled = false;

        //try loading from ID first
        if (intent.hasExtra("localConversationId"))
            conversation = Database.sharedInstance(this).getConversation(intent.getIntExtra("localConversationId", 0));

        //if we don't have a conversation, check if we have data for a conversation
        if (conversation == null && intent.getData() != null && "conversation".equalsIgnoreCase(intent.getData().getHost()) && !intent.getData().getPathSegments().isEmpty())
        {
            //get conversation id and title
            String cId = intent.getData().getPathSegments().get(0);
            String cTitle = "";
            if (intent.getData().getQueryParameter("title") != null) cTitle = intent.getData().getQueryParameter("title");

            //look it up
            for (Conversation c : Database.sharedInstance(this).getConversations())
            {
                //check if the ID matches
                if (c.getIdentifier().equals(cId))
                {
                    //found it
                    conversation = c;
                    // The first conversation with a matching identifier wins. If none matches, one
                    // is created locally with the link's title and stored, and create/join then
                    // runs on it.
                    break;
                }
            }

            //check again if we still dont have a conversation yet
            if (conversation == null)
            {
                //create it
                conversation = new Conversation(cId, cTitle);

                //add it to database
                Database.sharedInstance(this).addConversation(conversation);
            }

            //track event
            Tracker t = ChatterlyApplication.getTracker(this);
            // Tracked for every conversation link, whether the conversation was found or newly
            // created.
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("usage")
                    .setAction("joinLinkedConversation")
                    .setLabel("Join Linked Conversation")
                    .build());
        }

        //if we don't have a conversation, check if we have data for a chat
        if (conversation == null && intent.getData() != null && "chat".equalsIgnoreCase(intent.getData().getHost()) && !intent.getData().getPathSegments().isEmpty())
        {
            //get email or hash
            String email = intent.getData().getPathSegments().get(0);

            //get user hash
            String hash = "";
            // The path segment is either an email or an MD5 hash. An email is hashed with MD5. A
            // hash is upper-cased and email is cleared, so the hash branch below creates the
            // conversation. Anything else ends the activity here.
            if (StringUtils.isValidEmail(email)) hash = Security.md5(email.trim().toLowerCase(Locale.ENGLISH));
            else if (StringUtils.isValidMD5Hash(email)) { hash = email.toUpperCase(Locale.ENGLISH); email = ""; }
            else
            {
                //tell the user its an invalid address
                Toast.makeText(this, "Invalid address format", Toast.LENGTH_SHORT).show();

                //finish
                finish();

                //return
                return;
            }

            //get conversation title
            String cTitle = "";
            if (intent.getData().getQueryParameter("title") != null) cTitle = intent.getData().getQueryParameter("title");
            if (cTitle == null) cTitle = "";

            //look it up
            for (Conversation c : Database.sharedInstance(this).getConversations())
            {
                //check if the number of members is 1
                //and the member hash matches
                //and the title matches
                String cTitleOther = c.getTitle() == null ? "" : c.getTitle();
                // Only one-member conversations with the same member hash and the same title count
                // as a match. A chat with the same person under another title becomes a separate
                // conversation. A null title compares as "".
                if (c.getMembers().size() == 1 && c.hasMemberWithHash(hash) && cTitleOther.equals(cTitle))
                {
                    //found it
                    conversation = c;
                    break;
                }
            }

            //if we don't have one, check if we have an email
            if (conversation == null && !email.isEmpty())
                conversation = Database.sharedInstance(this).createConversationWithEmail(email, cTitle);

            //if we don't have one, check if we have a hash
            else if (conversation == null && !hash.isEmpty())
                conversation = Database.sharedInstance(this).createConversationWithHash(hash, cTitle);

            //if we still don't have one, there must have been an error, so return
            else if (conversation == null)
                return;

            //track event
            Tracker t = ChatterlyApplication.getTracker(this);
            // Reached whenever a chat link yields a conversation, including an existing match.
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("usage")
                    .setAction("createLinkedConversation")
                    .setLabel("Create Linked Conversation")
                    .build());
        }

        //check if we still don't have a conversation
        if (conversation == null)
        {
            //display an error message
            Toast.makeText(this, "Unable to find conversation", Toast.LENGTH_SHORT).show();
            // With no conversation the activity ends after the toast, and refresh, create/join and
            // draft restore are skipped.
            finish();
        }
        else
        {
            //refresh
            refresh();

            //check if we need to create or join our conversation
            if (conversation.needsCreating())
                conversation.create(this);
            else if (conversation.needsJoining())
                conversation.join(this);

            //set text input with draft text
            textInput.setText(conversation.getDraftMessage());
        }
    }

    //this performs a refresh of the list
    void refresh()
    {
        //show tutorial dialogs
        if (conversation.isUnlocked())
        {
            //check firstrun
            if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("firstRun.conversationView", false))
            {
                //show a dialog to teach the user how to use this
                AlertUtils.getStringAlertDialog(this, R.string.firstrun_conversationview_title, R.string.firstrun_conversationview_text).show();

                //set default preference
                SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
                // Each tutorial (unlocked and locked) has its own flag, set as soon as the dialog
                // shows, so each appears only once.
                e.putBoolean("firstRun.conversationView", true);
                e.apply();
            }
        }
        else
        {
            //check firstrun
            if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("firstRun.conversationViewLocked", false))
            {
                //show a dialog to teach the user how to use this
                AlertUtils.getStringAlertDialog(this, R.string.firstrun_conversationviewlocked_title, R.string.firstrun_conversationviewlocked_text).show();

                //set default preference
                SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
                e.putBoolean("firstRun.conversationViewLocked", true);
                e.apply();
            }
        }

        //set title
        titleLbl.setText(conversation.getDisplayName());

        //clear list adapter
        listAdapter.clear();

        //fill up with messages from the conversation if we have them
        if (conversation.isUnlocked())
        {
            //hide the unlock button
            unlockBtn.setVisibility(View.GONE);

            //show the list
            list.setVisibility(View.VISIBLE);

            //set edittext to enabled
            textInput.setEnabled(true);

            //set attachment button to enabled
            attachmentBtn.setEnabled(true);

            //get messages
            List<Message> messages = conversation.getMessages();

            //sort messages
            Collections.sort(messages);

            //go through messages
            Date lastHeader = new Date(0);
            // A date header is added when a message is more than 15 minutes (15*60*1000 = 900000
            // ms) away from the last header, not from the previous message. Messages at 10:00,
            // 10:10 and 10:20 get headers before 10:00 and before 10:20 only. lastHeader starts at
            // the epoch, so the first message always gets a header. The absolute value makes the
            // test work whichever way Message sorts.
            for (Message msg : messages)
            {
                //diff
                long diff = lastHeader.getTime() - msg.getDate().getTime();

                //absolute value
                if (diff < 0) diff = -diff;

                //create date header if needed
                if (diff  > 15*60*1000)
                {
                    //record date
                    lastHeader = msg.getDate();

                    //add date header
                    listAdapter.add(new ListItem(msg.getDate(), ListItem.FLAG_DISABLED));
                }

                //add message
                listAdapter.add(new ListItem(msg));
            }

            //refresh list
            listAdapter.notifyDataSetChanged();

            //change middle label to show no messages
            if (messages.size() == 0)
            {
                //set
                middleLbl.setText("No messages");
                middleLbl.setVisibility(View.VISIBLE);
            }
            else
            {
                //hide
                middleLbl.setVisibility(View.GONE);
            }
        }
        else
        {
            //show unlock button
            unlockBtn.setVisibility(View.VISIBLE);

            //hide middle label
            middleLbl.setVisibility(View.GONE);

            //hide list
            list.setVisibility(View.GONE);

            //set edittext to disabled
            textInput.setEnabled(false);

            //set attachment button to disabled
            attachmentBtn.setEnabled(false);
        }
    }

    //this scrolls the listview to the latest item
    void scrollToLatest()
    {
        //scroll to latest
        list.setSelection(list.getAdapter().getCount()-1);
    }

    //this is the send button
    void sendMsg()
    {
        //ensure unlocked
        if (!conversation.isUnlocked()) return;

        //get trimmed text
        String text = textInput.getText().toString().trim();

        //clear textbox
        textInput.setText("");

        //dont send if empty
        if (text.length() == 0) return;

        //clear edited draft message text on conversation
        conversation.setDraftMessage("");

        //create message object
        Message msg = new Message(this, conversation, text);

        //send it
        msg.send(this);

        //track event
        Tracker t = ChatterlyApplication.getTracker(this);
        // Reached only after a non-empty message was sent; the locked and empty cases return
        // earlier.
        t.send(new HitBuilders.EventBuilder()
                .setCategory("usage")
                .setAction("send")
                .setLabel("Send Text Message")
                .build());
    }

    //this is called when the activity is resumed
    @Override
    protected void onResume()
    {
        //super
        super.onResume();

        //register notifications
        NotificationCenter.register("MessageAdded", this);
        // Registrations last only while resumed, because onPause removes them all with
        // unregister(this). Notifications sent while paused are missed, and the refresh() below
        // catches up.
        NotificationCenter.register("MessageUpdated", this);
        NotificationCenter.register("MessageRemoved", this);
        NotificationCenter.register("ConversationUpdated", this);
        NotificationCenter.register("ConversationRemoved", this);
        NotificationCenter.register("ConversationFailedToJoin", this);
        NotificationCenter.register("ConversationFailedToCreate", this);

        //refresh display
        refresh();

        //set visible
        conversation.setVisible(true);

        //scroll to bottom
        if (!scrolled)
        {
            //scroll
            scrollToLatest();

            //set scrolled
            scrolled = true;
        }

        //view report
        Tracker t = ChatterlyApplication.getTracker(this);
        // A screen view is reported on every resume, not only the first.
        t.setScreenName("Conversation View");
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    //this is called when the activity is no longer visible
    @Override
    protected void onPause()
    {
        //super
        super.onPause();

        //unregister notifications
        NotificationCenter.unregister(this);

        //save draft
        conversation.setDraftMessage(textInput.getText().toString());
        // The draft is taken from the input on every pause. After a send it is "", because sendMsg
        // clears the box.
        conversation.save(this);

        //set visible
        conversation.setVisible(false);
    }

    //this is called when the activity is being destroyed
    @Override
    protected void onDestroy()
    {
        //super
        super.onDestroy();

        //clean up files
        Database.sharedInstance(this).cleanupFiles();
    }

    //this is the notification implementation for all notifications for this class
    @Override
    public void notified(String notification, Object object)
    {
        //ensure we aren't getting errors
        if (!isFinishing())
        {
            //message added or removed
            if (notification.equals("MessageAdded") || notification.equals("MessageRemoved")) refresh();

            //message updated
            else if (notification.equals("MessageUpdated")) listAdapter.notifyDataSetChanged();

            //conversation updated
            if (notification.equals("ConversationUpdated") && object.equals(conversation)) refresh();

            //conversation removed
            if (notification.equals("ConversationRemoved") && object.equals(conversation))
            {
                //tell the user
                Toast.makeText(this, "You were removed from the conversation.", Toast.LENGTH_SHORT).show();

                //finish
                finish();
            }

            //failed to join or create
            else if (notification.startsWith("ConversationFailedTo") && object.equals(conversation)) finish();
        }
    }

    //this creates a temporary photo file
    static File createTempPhotoFile()
    {
        //format of filename
        SimpleDateFormat dateFmt = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH);
        // The name has one-second resolution, so two calls within the same second give the same
        // path. new File only builds a path; nothing is written until the camera app saves.
        String dateStr = dateFmt.format(new Date());
        String filename = dateStr + ".jpg";

        //directory to save to
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        storageDir.mkdirs();

        //this is the file
        lastTempPhotoFile = new File(storageDir, filename);

        //return file
        return lastTempPhotoFile;
    }

    //this is called when the attachment button is clicked
    void attachmentBtnClicked()
    {
        //try to show a file chooser
        Intent chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
        // Any openable type is accepted, so the returned URI must be readable through
        // ContentResolver.
        chooseFile.setType("*/*");
        chooseFile.addCategory(Intent.CATEGORY_OPENABLE);
        // Camera, payment and payment-request activities are offered beside the file pickers. Each
        // one reports back under CHOOSER_RESULT, so onActivityResult tells them apart only by the
        // data returned.
        try
        {
            //build intent
            Intent intent = Intent.createChooser(chooseFile, "Send from");

            //create init intent list
            ArrayList<Intent> initIntents = new ArrayList<>();

            //create camera intent
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // A new temp path is made on every attachment tap, even if the user then picks a file.
            // It's held in a static field, so onActivityResult can still find it if the activity
            // is recreated in the same process.
            Uri photoURI = Uri.fromFile(createTempPhotoFile());
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

            //ensure the intent resolves to an app
            if (cameraIntent.resolveActivity(getPackageManager()) != null)
                initIntents.add(cameraIntent);

            //create payment intent
            Intent paymentIntent = new Intent(this, CreatePaymentActivity.class);
            // The payment activity gets the conversation identifier under "convoId"; the payment
            // request activity gets no extra.
            paymentIntent.putExtra("convoId", conversation.getIdentifier());

            //ensure intent resolves
            if (paymentIntent.resolveActivity(getPackageManager()) != null)
                initIntents.add(paymentIntent);

            //create payment request intent
            Intent paymentRequestIntent = new Intent(this, CreatePaymentRequestActivity.class);

            //ensure intent resolves
            if (paymentRequestIntent.resolveActivity(getPackageManager()) != null)
                initIntents.add(paymentRequestIntent);

            //add init intents
            intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, initIntents.toArray(new Intent[0]));

            //launch it
            startActivityForResult(intent, CHOOSER_RESULT);
        }

        //no file browser app
        catch (ActivityNotFoundException ex)
        {
            //tell the user there are no file browser apps
            Toast.makeText(this, "There are no file browser apps installed.", Toast.LENGTH_SHORT).show();
        }
    }

    //this is called when a result is returned from an activity
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        //super
        super.onActivityResult(requestCode, resultCode, resultData);

        //check if its the file chooser
        if (requestCode == CHOOSER_RESULT && resultCode == RESULT_OK)
        {
            //get uri
            Uri uri = null;
            // When EXTRA_OUTPUT is given, camera apps often return no data, so a null URI falls
            // back to the temp photo path made when the chooser opened. The exists() check stops a
            // path the camera never wrote to from being sent.
            if (resultData != null)
                uri = resultData.getData();

            //if we have no uri, check if we have a temporary photo file
            if (uri == null && lastTempPhotoFile != null && lastTempPhotoFile.exists())
            {
                //get URI
                uri = Uri.fromFile(lastTempPhotoFile);

                //add to gallery
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(uri);
                sendBroadcast(intent);
            }

            //if uri is valid
            if (uri != null)
            {
                //filename from file picker
                String filename = uri.getLastPathSegment();

                //if scheme is content:// then we must look it up from the provider
                if (uri.getScheme().equalsIgnoreCase("content"))
                {
                    //columns we want from the provider
                    String columns[] = new String[]{OpenableColumns.DISPLAY_NAME};

                    //run query
                    Cursor cursor = getContentResolver().query(uri, columns, null, null, null);

                    //get columns
                    if (cursor.moveToFirst())
                    {
                        //get filename
                        String displayName = cursor.getString(0);

                        //check and override displayName
                        if (displayName != null && displayName.length() > 0)
                            filename = displayName;
                    }

                    //close cursor
                    cursor.close();
                }

                //scaledown images
                String imgQuality = PreferenceManager.getDefaultSharedPreferences(this).getString("media.imageQuality", "medium");
                // The quality preference picks the resize: "low" is 800 with quality 0.3, "medium"
                // (the default) is 1024 with 0.7, "high" is 2048 with 0.8. Any other value, or a
                // non-image, sends the original URI. filename is the last path segment or, for
                // content URIs, the provider's non-empty display name, and isImage is decided
                // from it. A resized copy is a JPEG in cache/temp, but the sent filename stays the
                // original name. On any exception the original URI is kept.
                boolean isImage = FilePreviewActivity.getFileType(filename) == FilePreviewActivity.FileType.Image;

                //check image size
                if (isImage && imgQuality.equals("low"))
                {
                    //load-resize-save
                    try
                    {
                        //create temp dir
                        File tempDir = new File(getCacheDir(), "temp");
                        tempDir.mkdirs();

                        //load and resize
                        Bitmap bmp = ImageUtils.loadBitmap(this, uri, 800, 800, false);

                        //save
                        if (bmp != null)
                        {
                            //save as jpeg in temp dir
                            File outFile = File.createTempFile("rsz", ".jpg", tempDir);
                            // saveJpeg's returned File replaces outFile, and the URI then points
                            // at the resized copy.
                            outFile = ImageUtils.saveJpeg(bmp, outFile, 0.3);
                            uri = Uri.fromFile(outFile);
                        }
                    }

                    //catch error
                    catch (Exception ex)
                    {
                        //print
                        ex.printStackTrace();
                    }
                }
                else if (isImage && imgQuality.equals("medium"))
                {
                    //load-resize-save
                    try
                    {
                        //create temp dir
                        File tempDir = new File(getCacheDir(), "temp");
                        tempDir.mkdirs();

                        //load and resize
                        Bitmap bmp = ImageUtils.loadBitmap(this, uri, 1024, 1024, false);

                        //save
                        if (bmp != null)
                        {
                            //save as jpeg in temp dir
                            File outFile = File.createTempFile("rsz", ".jpg", tempDir);
                            outFile = ImageUtils.saveJpeg(bmp, outFile, 0.7);
                            uri = Uri.fromFile(outFile);
                        }
                    }

                    //catch error
                    catch (Exception ex)
                    {
                        //print
                        ex.printStackTrace();
                    }
                }
                else if (isImage && imgQuality.equals("high"))
                {
                    //load-resize-save
                    try
                    {
                        //create temp dir
                        File tempDir = new File(getCacheDir(), "temp");
                        tempDir.mkdirs();

                        //load and resize
                        Bitmap bmp = ImageUtils.loadBitmap(this, uri, 2048, 2048, false);

                        //save
                        if (bmp != null)
                        {
                            //save as jpeg in temp dir
                            File outFile = File.createTempFile("rsz", ".jpg", tempDir);
                            outFile = ImageUtils.saveJpeg(bmp, outFile, 0.8);
                            uri = Uri.fromFile(outFile);
                        }
                    }

                    //catch error
                    catch (Exception ex)
                    {
                        //print
                        ex.printStackTrace();
                    }
                }

                //create file object
                Message msg = new Message(this, conversation, uri, filename);

                //send it
                msg.send(this);

                //track event
                Tracker t = ChatterlyApplication.getTracker(this);
                // The event label depends only on whether the picked file counts as an image.
                if (isImage)
                    t.send(new HitBuilders.EventBuilder()
                            .setCategory("usage")
                            .setAction("send")
                            .setLabel("Send Multimedia Message")
                            .build());
                else
                    t.send(new HitBuilders.EventBuilder()
                            .setCategory("usage")
                            .setAction("send")
                            .setLabel("Send File")
                            .build());

                //check if intent has a payment approval URL available
                if (resultData != null && resultData.hasExtra("approval-url"))
                {
                    //get URI
                    Uri approvalUri = resultData.getParcelableExtra("approval-url");

                    //view it
                    Intent i = new Intent(Intent.ACTION_VIEW, approvalUri);
                    // approval-url is only checked inside the uri != null branch, after a file
                    // message has been sent from this result. The URL is opened with ACTION_VIEW.
                    startActivity(i);
                }
            }
        }
    }

    //this is called when an item is clicked in the listview
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        //ensure item is a message
        Object obj = listAdapter.getItem(position);
        // Date header items aren't Messages and are ignored on click. Order matters below. A
        // failed message shows its error even if it has a file. A file not yet stored locally is
        // downloaded before any open. Widgets need the decrypted file. Text only opens URLs.
        if (Message.class.isAssignableFrom(obj.getClass()))
        {
            //get message object
            Message msg = (Message)obj;

            //differentiate possible actions
            if (msg.getState() == Message.STATE_SENDFAILED) ErrorUtils.showAlert(this, msg);
            else if (msg.getType() == Message.TYPE_FILE && msg.hasServerId() && !msg.hasEncryptedFile(this))
                msg.downloadFile(this);
            else if (msg.isWidget() && msg.hasDecryptedFile(this))
                WidgetView.openWidget(this, msg);
            else if (msg.getType() == Message.TYPE_FILE && msg.hasEncryptedFile(this))
                msg.openFile(this);
            else if (msg.getType() == Message.TYPE_TEXT && msg.hasURLs())
                msg.openURL(this);
        }
    }

    //these are TextWatcher implementations
    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
    {

    }

    //this sets sendBtn's visibility based on whether or not there is text in the edit box
    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count)
    {
        //check text and modify send button visibility
        boolean hasText = textInput.getText().length() > 0;
        // Send and attachment share the same right-aligned spot in the bottom bar, so exactly one
        // of them is visible. INVISIBLE rather than GONE keeps the attachment button laid out, so
        // the input's LEFT_OF anchor still holds. Any character, even whitespace, shows send;
        // sendMsg trims before deciding.
        sendBtn.setVisibility(hasText ? View.VISIBLE : View.INVISIBLE);
        attachmentBtn.setVisibility(!hasText ? View.VISIBLE : View.INVISIBLE);
    }

    //we don't need this either
    @Override
    public void afterTextChanged(Editable editable)
    {

    }

    //this is the unlock alert dialog
    AlertDialog unlockDlg = null;

    //this is the unlock method
    void doUnlock()
    {
        //check if we're already unlocked
        if (conversation.isUnlocked()) refresh();

            //else show a password prompt
        else
        {
            //this is a text view to enter in the password
            final EditText tv = new EditText(this);
            tv.setPadding(20, 20, 20, 20);
            tv.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            // Enter arrives as IME_NULL. Only the key-down half unlocks, so one press doesn't try
            // twice.
            tv.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
                {
                    //check for enter key press
                    if (actionId == EditorInfo.IME_NULL && keyEvent.getAction() == KeyEvent.ACTION_DOWN)
                    {
                        //try unlocking with password
                        unlock(tv.getText().toString());

                        //return true
                        return true;
                    }

                    //didn't happen
                    return false;
                }
            });

            //this is the alert dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Enter Password");
            builder.setNeutralButton("Cancel", null);
            // The Unlock button closes the dialog itself, while the Enter path relies on unlock()
            // dismissing unlockDlg. unlock() doesn't refresh; a wrong password only shows a toast,
            // and the dialog stays closed.
            builder.setPositiveButton("Unlock", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int which)
                {
                    //try unlocking with password
                    unlock(tv.getText().toString());
                }
            });
            builder.setView(tv);

            //show builder
            unlockDlg = builder.show();
        }
    }

    //this does the unlock with a specified password
    void unlock(String password)
    {
        //dismiss alert dialog if open
        if (unlockDlg != null)
        {
            //dismiss
            unlockDlg.dismiss();

            //set to null
            unlockDlg = null;
        }

        //unlock the conversation
        boolean success = conversation.unlock(password);

        //tell the user the password was incorrect
        if (!success)
            Toast.makeText(this, "The password was incorrect.", Toast.LENGTH_SHORT).show();
    }

    //this is the selected message on a long tap
    Message contextMsg = null;

    //this is used for context menus, right now implemented for message bubbles
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        //super
        super.onCreateContextMenu(menu, v, menuInfo);

        //ensure our list is the sender
        if (v == list)
        {
            //get pressed item
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // info.position counts every list item, headers included. A date header gets no menu.
            Object obj = list.getItemAtPosition(info.position);

            //ensure obj is Message
            if (Message.class.isAssignableFrom(obj.getClass()))
            {
                //get message
                contextMsg = (Message)obj;

                //set header title
                menu.setHeaderTitle(StringUtils.shorten(contextMsg.getText(), 128));

                //add items
                if (contextMsg.getType() == Message.TYPE_TEXT)
                    menu.add("Copy");
                // These titles are matched by exact string in onContextItemSelected, so both
                // places must change together.
                if (contextMsg.getType() == Message.TYPE_TEXT && contextMsg.hasURLs())
                    menu.add("Open URL");
                // Download is offered for files not yet stored locally. View and Share appear once
                // the encrypted file exists, whatever the type.
                if (!contextMsg.hasEncryptedFile(this) && contextMsg.getType() == Message.TYPE_FILE)
                    menu.add("Download");
                if (contextMsg.hasEncryptedFile(this))
                    menu.add("View");
                // Text messages can always be shared.
                if (contextMsg.hasEncryptedFile(this) || contextMsg.getType() == Message.TYPE_TEXT)
                    menu.add("Share");
                if (contextMsg.canBeDeleted())
                    menu.add("Delete");
            }
        }
    }

    //this is used for context menus, right now implemented for message bubbles
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        //get context msg and set to null
        Message msg = contextMsg;
        // Read into a local and cleared first, so a later selection can't act on this message
        // again. A null here makes every branch fall through to super.
        contextMsg = null;

        //copy option
        if (msg != null && item.getTitle().equals("Copy"))
        {
            //put it in the clipboard
            ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Message", msg.getText());
            clipboard.setPrimaryClip(clip);

            //return true
            return true;
        }

        //download option
        if (msg != null && item.getTitle().equals("Download"))
        {
            //download it
            msg.downloadFile(this);

            //return true
            return true;
        }

        //view option
        if (msg != null && item.getTitle().equals("View"))
        {
            //check if we need to show a widget view
            if (msg.isWidget() && msg.hasDecryptedFile(this))
                WidgetView.openWidget(this, msg);

                //else open the file
            else
                msg.openFile(this);

            //return true
            return true;
        }

        //share option
        if (msg != null && item.getTitle().equals("Share"))
        {
            //share it
            msg.share(this);

            //return true
            return true;
        }

        //delete option
        if (msg != null && item.getTitle().equals("Delete"))
        {
            //delete it and return true
            msg.delete(this);
            return true;
        }

        //open url option
        if (msg != null && item.getTitle().equals("Open URL"))
        {
            //let message do URL opening
            msg.openURL(this);

            //return true
            return true;
        }

        //call super
        return super.onContextItemSelected(item);
    }

    //this is called when the context menu is closed
    @Override
    public void onContextMenuClosed(Menu menu)
    {
        //super
        super.onContextMenuClosed(menu);

        //set message to null
        contextMsg = null;
    }

    //this shows the options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        //super
        super.onCreateOptionsMenu(menu);

        //add items
        menu.add("Share Link").setIcon(android.R.drawable.ic_menu_share);
        // Items are matched by title in onOptionsItemSelected. showMenu builds its popup from this
        // method, so the hardware menu and the button show the same items. "Delete all messages"
        // is added only for the owner.
        menu.add("Members");
        menu.add("Leave Conversation");
        menu.add("Delete my messages");
        if (conversation.isOwner()) menu.add("Delete all messages");

        //return true
        return true;
    }

    //this is called when an option menu item is selected
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Titles here must match those added in onCreateOptionsMenu exactly.
        if (item.getTitle().equals("Leave Conversation"))
        {
            //create an alert dialog to ask whether or not to leave the conversation
            AlertDialog.Builder bld = new AlertDialog.Builder(this);
            bld.setTitle("Leave " + conversation.getDisplayName() + "?");
            bld.setMessage(conversation.isOwner() ?
                    "You created this conversation. If you leave it, it will be deleted. Are you sure you want to leave this conversation?" :
                    "Are you sure you want to leave this conversation?");
            bld.setNeutralButton("Cancel", null);
            // Leaving happens only from this confirm button; Cancel does nothing.
            bld.setNegativeButton("Leave", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int which)
                {
                    //leave conversation
                    conversation.leave(ConversationActivity.this);
                }
            });
            bld.show();

            //return true
            return true;
        }
        else if (item.getTitle().equals("Share Link"))
        {
            //check firstrun
            if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("firstRun.shareLink", false))
            {
                //show a dialog to teach the user how to use this
                AlertDialog.Builder b = AlertUtils.getStringAlertDialog(this, R.string.firstrun_sharelink_title, R.string.firstrun_sharelink_text);
                // The first time, the tutorial dialog offers Share. Closing it without that button
                // shares nothing, and the flag is set anyway, so later taps share directly.
                b.setNeutralButton("Share", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        //manually share link
                        Intent intent = new Intent(ConversationActivity.this, LinkShareActivity.class);
                        // LinkShareActivity takes the link as a Uri under "share-url", the same as
                        // in the direct path below.
                        intent.putExtra("share-url", Uri.parse(conversation.getLink()));
                        startActivity(intent);
                    }
                });
                b.show();

                //set default preference
                SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
                e.putBoolean("firstRun.shareLink", true);
                e.apply();
            }
            else
            {
                //share link
                Intent intent = new Intent(this, LinkShareActivity.class);
                intent.putExtra("share-url", Uri.parse(conversation.getLink()));
                startActivity(intent);
            }

            //track event
            Tracker t = ChatterlyApplication.getTracker(this);
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("usage")
                    .setAction("shareLink")
                    .setLabel("Share Link to Conversation")
                    .build());

            //return true
            return true;
        }
        else if (item.getTitle().equals("Members"))
        {
            //show members activity
            Intent i = new Intent(this, MembersActivity.class);
            // MembersActivity takes the conversation identifier under "cId".
            i.putExtra("cId", conversation.getIdentifier());
            startActivity(i);

            //return true
            return true;
        }
        else if (item.getTitle().equals("Delete my messages"))
        {
            //remove all of my messages
            conversation.deleteMessages(this, false);

            //return true
            return true;
        }
        else if (item.getTitle().equals("Delete all messages"))
        {
            //remove everyone's messages
            conversation.deleteMessages(this, true);

            //return true
            return true;
        }
        else return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the anonymous-send choice. The firstRun.messageOptions flag is shared with setMasked
     * and setAutodestruct, so the tutorial appears once, for whichever toggle is changed first.
     */
    void setAnonymous(boolean anonymous)
    {
        //check firstrun
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("firstRun.messageOptions", false))
        {
            //show a dialog to teach the user how to use this
            AlertUtils.getStringAlertDialog(this, R.string.firstrun_messageoptions_title, R.string.firstrun_messageoptions_text).show();

            //set default preference
            SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
            // The flag is set as soon as the dialog is shown, so dismissing the dialog doesn't
            // bring it back.
            e.putBoolean("firstRun.messageOptions", true);
            e.apply();
        }

        //save anonymous
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean("ui.sendAnonymous", anonymous);
        editor.apply();
    }

    //this sets whether or not the mask button is checked
    void setMasked(boolean masked)
    {
        //check firstrun
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("firstRun.messageOptions", false))
        {
            //show a dialog to teach the user how to use this
            AlertUtils.getStringAlertDialog(this, R.string.firstrun_messageoptions_title, R.string.firstrun_messageoptions_text).show();

            //set default preference
            SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
            e.putBoolean("firstRun.messageOptions", true);
            e.apply();
        }

        //save masked
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean("ui.sendMasked", masked);
        editor.apply();
    }

    //this sets the autodestruct time
    void setAutodestruct(boolean autodestruct)
    {
        //check firstrun
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("firstRun.messageOptions", false))
        {
            //show a dialog to teach the user how to use this
            AlertUtils.getStringAlertDialog(this, R.string.firstrun_messageoptions_title, R.string.firstrun_messageoptions_text).show();

            //set default preference
            SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
            e.putBoolean("firstRun.messageOptions", true);
            e.apply();
        }

        //check autodestruct
        if (autodestruct)
        {
            //show alert dialog to get autodestruct time
            String[] items = {"60 seconds", "30 seconds", "15 seconds", "10 seconds", "5 seconds"};
            AlertDialog.Builder bld = new AlertDialog.Builder(this);
            bld.setTitle("Autodestruct Time");
            bld.setItems(items, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int which)
                {
                    //get time
                    int time = 0;
                    // which is an index into items, so this mapping and the array order must
                    // change together; for example 2 is "15 seconds" and gives 15.
                    if (which == 0) time = 60;
                    else if (which == 1) time = 30;
                    else if (which == 2) time = 15;
                    else if (which == 3) time = 10;
                    else if (which == 4) time = 5;

                    //save time
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ConversationActivity.this).edit();
                    editor.putInt("ui.sendAutodestruct", time);
                    editor.apply();
                }
            });
            bld.setNeutralButton("Cancel", null);
            AlertDialog d = bld.create();
            // The dismiss listener runs after a list choice and after Cancel, and sets the button
            // from the saved value, so the toggle always matches the preference. A list choice
            // saves its time before the dialog closes. Cancel leaves the old value, which is 0
            // when turning on from off, so the button is unchecked again. Unchecking here calls
            // setAutodestruct(false) through the checked-change listener, which writes 0 once
            // more.
            d.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialogInterface)
                {
                    //see if we have a time saved
                    int time = PreferenceManager.getDefaultSharedPreferences(ConversationActivity.this).getInt("ui.sendAutodestruct", 0);
                    if (time == 0)
                    {
                        //unset
                        autodestructBtn.setChecked(false);
                        autodestructBtn.setText(autodestructBtn.getTextOff());
                    }
                    else
                    {
                        //set
                        autodestructBtn.setChecked(true);
                        // A saved 30 shows "Autodestruct 30s".
                        autodestructBtn.setTextOn("Autodestruct " + time + "s");
                        autodestructBtn.setText(autodestructBtn.getTextOn());
                    }
                }
            });
            d.show();
        }

        //else disable
        else
        {
            //save
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            // 0 is the off value that onCreate and the dismiss listener read.
            editor.putInt("ui.sendAutodestruct", 0);
            editor.apply();
        }
    }

    //this puts up the options menu
    void showMenu()
    {
        //create popup menu
        PopupMenu menu = new PopupMenu(this, menuBtn);

        //build it
        onCreateOptionsMenu(menu.getMenu());

        //set selection listener
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            // Popup clicks go through onOptionsItemSelected, so they behave as hardware menu
            // selections do.
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                //call onOptionsItemSelected
                return onOptionsItemSelected(item);
            }
        });

        //show it!
        menu.show();
    }
}
