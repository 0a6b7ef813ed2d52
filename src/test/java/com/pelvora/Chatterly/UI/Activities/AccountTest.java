/*
 * Drives the account screens of a registered install against the backend: the display name, linked
 * addresses, the subscription, and a message that fails to send. Each test launches an activity
 * and idles so its server requests finish. It then checks the screen's fields and, through
 * servers.backend, the records the server holds.
 */
package com.pelvora.Chatterly.UI.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.pelvora.Chatterly.AppTest;
import com.pelvora.Chatterly.Database.Conversation;
import com.pelvora.Chatterly.Database.Message;
import com.pelvora.Chatterly.Utils.ErrorUtils;
import com.pelvora.Shared.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// J23 linked emails, J24 display name, J27 subscription, J33 failed messages
public class AccountTest extends AppTest {

    @Test
    public void displayNameIsShownAndChanged() throws Exception {
        register("ann@example.com");
        // Turning this setting off first lets the end of the test show that saving the name leaves
        // it untouched.
        servers.backend.users.get(db().getUserId()).publicChatNotifications = false;
        DisplayNameActivity a = launch(DisplayNameActivity.class, null);
        idle();
        assertEquals("Tester", a.displayName.getText().toString());
        a.displayName.setText("Ann A.");
        // save sends the name to the server, and the screen finishes once the request is done.
        a.save();
        idle();
        assertTrue(a.isFinishing());
        // the server has it
        DisplayNameActivity again = launch(DisplayNameActivity.class, null);
        idle();
        assertEquals("Ann A.", again.displayName.getText().toString());
        // a setting the name screen doesn't show stays as it was
        assertFalse(servers.backend.users.get(db().getUserId()).publicChatNotifications);
    }

    @Test
    public void linkedEmailsAreListedAndAdded() throws Exception {
        register("ann@example.com");
        LinkedEmailsActivity a = launch(LinkedEmailsActivity.class, null);
        idle();
        // One row, for the address used at registration.
        assertEquals(1, a.listAdapter.getCount());
        a.addEmail("ann.work@example.com");
        idle();
        // update reloads the list after the add has completed, which gives two rows.
        a.update();
        idle();
        assertEquals(2, a.listAdapter.getCount());
    }

    @Test
    public void subscriptionShowsTimeLeftAndStaysUnpaid() throws Exception {
        register("ann@example.com");
        SubscriptionActivity a = launch(SubscriptionActivity.class, null);
        idle();
        // A fresh registration shows 30 days left on this screen.
        assertEquals("Time Left: 30 days", a.timeLeft.getText().toString());
        a.extend();
        idle();
        // No purchase completes, and the screen reports that with a toast.
        assertEquals("Unable to purchase", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedMessageOffersResendAndRenew() throws Exception {
        register("ann@example.com");
        new Peer("Bea", "bea@example.com");
        Conversation convo = db().getConversationWithEmail("bea@example.com", true);
        ConversationActivity c = launch(ConversationActivity.class, new Intent().putExtra("localConversationId", convo.getConvoId()));
        idle();

        // the backend can't be reached: the message fails, and Resend sends it once it can
        Host.setting("backendURL: http://127.0.0.1:1");
        c.textInput.setText("are you there?");
        c.sendMsg();
        idle();
        Message msg = convo.getLatestMessage();
        assertEquals(Message.STATE_SENDFAILED, msg.getState());
        Host.setting(servers.settings());
        // The failed message is the last list row, and tapping it opens the error alert.
        int position = c.listAdapter.getCount() - 1;
        c.onItemClick(c.list, null, position, position);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The alert text is the app's description for connection_error, the failure recorded when
        // the send could not connect.
        assertEquals(ErrorUtils.getDescription("connection_error"), shadowOf(dialog).getMessage().toString());
        // The neutral button resends the message. With the settings restored, the message now gets
        // a server id.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(msg.hasServerId());

        // once the subscription has ended, the alert leads to the subscription screen
        servers.backend.users.get(db().getUserId()).subscriptionEnd = 0;
        c.textInput.setText("still there?");
        c.sendMsg();
        idle();
        // showAlert is called directly for the new failed message. Its positive button starts
        // SubscriptionActivity.
        ErrorUtils.showAlert(c, convo.getLatestMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(SubscriptionActivity.class.getName(), nextActivity().getComponent().getClassName());
        // Going to the subscription screen does not resend the message.
        assertFalse(convo.getLatestMessage().hasServerId());
    }
}
