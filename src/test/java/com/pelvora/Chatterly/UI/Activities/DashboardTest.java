/*
 * Tests the main dashboard against a fixed scene built by dashboard(). The scene holds two phone
 * contacts with addresses, a registered install, and a titled private conversation from the peer
 * with one unread message. rows and row read the list through its adapter, returning model items
 * rather than views, so the checks look at the objects behind each tab and each search. The tests
 * cover tab contents and the unread card, asking a contact for an email, search across local and
 * public conversations, inviting contacts, and contact tags kept with the phone's contacts.
 */
package com.pelvora.Chatterly.UI.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelvora.Chatterly.AppTest;
import com.pelvora.Chatterly.Database.Contact;
import com.pelvora.Chatterly.Database.Conversation;
import com.pelvora.Chatterly.Database.PublicConversation;
import com.pelvora.Chatterly.Security.Security;
import com.pelvora.Shared.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

// J5 dashboard, J6 search, J21 invites, J22 tags
public class DashboardTest extends AppTest {

    Peer bea;

    Dashboard dashboard() throws Exception {
        // Both of these contacts carry an address. The contact added in the first test has none.
        Host.contacts.addContact("Bea Park", "bea@example.com");
        Host.contacts.addContact("Cal Moss", "cal@example.com");
        register("ann@example.com");
        bea = new Peer("Bea", "bea@example.com");
        // Sealed with the default key, with only the registered install's hash as a member.
        String id = bea.call("/createConversation", new JSONObject().put("title", "Secret Plans")
                .put("verify", Security.encryptText(Security.generateDefaultKey(), "Decrypted")).put("public", false)
                .put("members", new JSONArray().put(new JSONArray().put(Security.md5("ann@example.com"))))).getString("conversationId");
        bea.call("/send", new JSONObject().put("conversationId", id).put("type", "text").put("mask", false).put("anonymous", false)
                .put("autodestruct", 0).put("text", Security.encryptText(Security.generateDefaultKey(), "Lunch?")));
        Dashboard d = launch(Dashboard.class, null);
        idle();
        return d;
    }

    /**
     * Returns the first contact whose display name matches exactly, or null when none does.
     */
    Contact contact(String name) {
        for (Contact c : db().getContacts())
            if (c.getDisplayName().equals(name))
                return c;
        return null;
    }

    /**
     * Walks the adapter positions in order, so an index in the returned list is the position that
     * onItemClick expects.
     */
    static List<Object> rows(ListView list) {
        List<Object> rows = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++)
            rows.add(a.getItem(i));
        return rows;
    }

    /**
     * Returns the first row of the given type, or null when there is none.
     */
    static <T> T row(ListView list, Class<T> type) {
        for (Object o : rows(list))
            if (type.isInstance(o))
                return type.cast(o);
        return null;
    }

    @Test
    public void dashboardTabsUnreadCardAndTopIcons() throws Exception {
        Host.contacts.addContact("Dee Lane");
        Dashboard d = dashboard();
        assertFalse(d.isFinishing());
        // contacts tab
        d.list.setTab(0);
        // The Contact row shows the name stored on the phone, not the display name the peer
        // registered with.
        assertEquals("Bea Park", row(d.list.getListView(), Contact.class).getDisplayName());
        // every row draws
        for (int i = 0; i < d.list.getListView().getAdapter().getCount(); i++)
            d.list.getListView().getAdapter().getView(i, null, d.list.getListView());
        // conversations tab
        d.list.setTab(1);
        assertEquals("Secret Plans", row(d.list.getListView(), Conversation.class).getDisplayName());
        // the unread message card and the top conversation
        assertEquals(View.VISIBLE, d.dmv.getVisibility());
        d.topIcons.refresh();
        // refresh is called explicitly. The single icon belongs to the single conversation, and
        // tapping it starts ConversationActivity.
        assertEquals(1, d.topIcons.getChildCount());
        d.topIcons.getChildAt(0).performClick();
        assertEquals(ConversationActivity.class.getName(), nextActivity().getComponent().getClassName());

        // a contact without an email is asked for one, then the conversation opens
        d.list.setTab(0);
        int dee = rows(d.list.getListView()).indexOf(contact("Dee Lane"));
        // This contact has no address, so tapping it opens a dialog with an EditText instead of
        // opening a conversation.
        d.list.onItemClick(d.list.getListView(), null, dee, dee);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Host.find(dialog.getWindow().getDecorView(), EditText.class).setText("dee@example.com");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(ConversationActivity.class.getName(), nextActivity().getComponent().getClassName());
        // The entered address is stored on the contact as its md5 hash.
        assertTrue(contact("Dee Lane").getHashedEmails().contains(Security.md5("dee@example.com")));
    }

    @Test
    public void searchListsLocalAndPublicConversations() throws Exception {
        Dashboard d = dashboard();
        // A public conversation with an empty member list, followed by one message sealed with the
        // default key.
        String club = bea.call("/createConversation", new JSONObject().put("title", "Plans Club").put("public", true)
                .put("verify", Security.encryptText(Security.generateDefaultKey(), "Decrypted")).put("members", new JSONArray())).getString("conversationId");
        bea.call("/send", new JSONObject().put("conversationId", club).put("type", "text").put("mask", false).put("anonymous", false)
                .put("autodestruct", 0).put("text", Security.encryptText(Security.generateDefaultKey(), "See you at noon")));
        d.showSearch();
        // The search text is lower case while the titles are capitalised, so the match ignores
        // case.
        d.searchText.setText("plans");
        idle();
        List<Object> rows = rows(d.list.getListView());
        // A plain string row heads the conversations section.
        assertTrue(rows.contains("Conversations"));
        assertEquals("Secret Plans", row(d.list.getListView(), Conversation.class).getTitle());
        PublicConversation pc = row(d.list.getListView(), PublicConversation.class);
        assertEquals("Plans Club", pc.name);

        // opening the public conversation joins it
        int position = rows.indexOf(pc);
        // Tapping the public result starts ConversationActivity. Launching with that intent and
        // idling joins the conversation, so needsJoining is false.
        d.list.onItemClick(d.list.getListView(), null, position, position);
        Intent open = nextActivity();
        ConversationActivity c = launch(ConversationActivity.class, open);
        idle();
        assertEquals("Plans Club", c.conversation.getTitle());
        assertFalse(c.conversation.needsJoining());

        // the joined messages are searched too
        d.searchText.setText("noon");
        idle();
        assertEquals("Plans Club", row(d.list.getListView(), Conversation.class).getTitle());
    }

    @Test
    public void inviteContactsToTheApp() throws Exception {
        dashboard();
        InviteContactPicker picker = launch(InviteContactPicker.class, null);
        idle();
        ListView list = Host.find(picker.getWindow().getDecorView(), ListView.class);
        // all are picked at first; a tap takes Bea out
        int bea = rows(list).indexOf(contact("Bea Park"));
        picker.onItemClick(list, null, bea, bea);
        // onOptionsItemSelected receives a plain MenuItem titled Send, and the positive button of
        // the confirmation dialog then sends the invites.
        picker.onOptionsItemSelected(item("Send"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Only the contact that is still selected gets invited.
        assertEquals(List.of("cal@example.com"), servers.backend.invitedEmails);
        assertTrue(picker.isFinishing());
    }

    @Test
    public void tagsAreAddedPickedAndRemoved() throws Exception {
        dashboard();
        Contact cal = contact("Cal Moss");
        // Cal also has an ordinary IM account, which holds no tags
        Cursor raw = app.getContentResolver().query(RawContacts.CONTENT_URI, null, RawContacts.CONTACT_ID + "=?", new String[] { cal.getIdentifier() }, null);
        raw.moveToFirst();
        ContentValues im = new ContentValues();
        // The data row needs the raw contact's _ID, not the id of the aggregate contact.
        im.put(Data.RAW_CONTACT_ID, raw.getLong(raw.getColumnIndex(RawContacts._ID)));
        im.put(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);
        im.put(Im.DATA1, "cal.moss");
        app.getContentResolver().insert(Data.CONTENT_URI, im);
        raw.close();
        TagActivity tags = launch(TagActivity.class, new Intent().putExtra("contactId", cal.getIdentifier()));
        tags.tagEntry.setText("Work");
        tags.addTag();
        // addTag updates the Contact object straight away.
        assertTrue(cal.hasTag("Work"));

        // the tag is stored with the phone's contact
        db().getContacts(true);
        idle();
        assertTrue(db().getContactsWithTag("Work").size() == 1);

        TagPicker picker = launch(TagPicker.class, null);
        // Position 0 holds the only tag, and picking it returns the tag in the tag extra.
        picker.onItemClick(picker.list, null, 0, 0);
        assertEquals("Work", shadowOf(picker).getResultIntent().getStringExtra("tag"));

        // The tag is removed through a contact from the fresh list, and a second reload confirms
        // it has left the store.
        db().getContactsWithTag("Work").get(0).removeTag(app, "Work");
        db().getContacts(true);
        idle();
        assertTrue(db().getContactsWithTag("Work").isEmpty());
    }
}
