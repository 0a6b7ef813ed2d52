/*
 * Exercises payment requests and payments as chat widgets. conversation() sets up a public
 * conversation that Bea created on the backend. sendWidget feeds a chooser result into the chat,
 * waits for the message to upload, and decrypts its file. widgetShows polls a rendered widget for
 * a status text that arrives from the backend. Each flow also resends its widget with a bad
 * currency and ends at an approval page or an authorization error.
 */
package com.pelvora.Chatterly.UI.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.pelvora.Chatterly.AppTest;
import com.pelvora.Chatterly.Database.Conversation;
import com.pelvora.Chatterly.Database.Message;
import com.pelvora.Chatterly.Security.Security;
import com.pelvora.Chatterly.UI.Widgets.WidgetView;
import com.pelvora.Shared.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

// J28 payment requests, J29 payments through the PayPal stand-in
public class PaymentsTest extends AppTest {

    /**
     * Bea creates the conversation on the backend with its verify field encrypted under the
     * default key. Ann only adds its id locally, and the conversation screen then loads it.
     */
    ConversationActivity conversation() throws Exception {
        register("ann@example.com");
        Peer bea = new Peer("Bea", "bea@example.com");
        String id = bea.call("/createConversation", new JSONObject().put("title", "Shop").put("public", true)
                .put("verify", Security.encryptText(Security.generateDefaultKey(), "Decrypted"))
                .put("members", new JSONArray())).getString("conversationId");
        Conversation convo = new Conversation(id, "Shop");
        db().addConversation(convo);
        ConversationActivity c = launch(ConversationActivity.class, new Intent().putExtra("localConversationId", convo.getConvoId()));
        idle();
        return c;
    }

    // The widget file picked in the chooser goes out as a message, which is then shown as a widget
    Message sendWidget(ConversationActivity c, Intent result) throws Exception {
        // Passing CHOOSER_RESULT makes the chat treat the intent's data as the picked file to
        // send. The new message is then the conversation's latest one.
        c.onActivityResult(ConversationActivity.CHOOSER_RESULT, Activity.RESULT_OK, result);
        final Message msg = c.conversation.getLatestMessage();
        // The file can be decrypted only after the upload finishes: the message needs a server id,
        // state NONE and a local encrypted copy.
        Host.waitFor(app, () -> msg.hasServerId() && msg.getState() == Message.STATE_NONE && msg.hasEncryptedFile(app), 20000);
        msg.decryptFile(app, false, false);
        Host.waitFor(app, () -> msg.hasDecryptedFile(app), 10000);
        assertTrue(msg.isWidget());
        return msg;
    }

    // The same widget with a currency that is no ISO code shows as invalid
    void badCurrencyShowsInvalid(ConversationActivity c, Message msg) throws Exception {
        File bad = new File(app.getCacheDir(), "Bad.chatterlyWidget");
        // Reads the decrypted widget JSON, swaps the currency for "usd" and writes it to a new
        // cache file. Only the currency differs from the valid widget.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(msg.getDecryptedFile(app).toPath()), "UTF-8"));
        Files.write(bad.toPath(), data.put("currency", "usd").toString().getBytes("UTF-8"));
        widgetShows(sendWidget(c, new Intent().setData(Uri.fromFile(bad))), "Invalid payment");
    }

    // Shows the message's widget until it shows the given text, as its status comes from the backend
    void widgetShows(Message msg, final String text) throws Exception {
        final WidgetView view = WidgetView.createWidgetView(app, msg);
        // The widget is set as the content of a bare activity so it is attached to a window and
        // can load its status.
        launch(Activity.class, null).setContentView(view);
        Host.waitFor(app, () -> {
            // Only direct TextView children are checked, so text nested deeper in the widget would
            // not match.
            for (int i = 0; i < view.getChildCount(); i++)
                if (view.getChildAt(i) instanceof TextView && text.contentEquals(((TextView) view.getChildAt(i)).getText()))
                    return true;
            return false;
        }, 10000);
    }

    @Test
    public void paymentRequestIsSentShownAndPaid() throws Exception {
        ConversationActivity c = conversation();
        CreatePaymentRequestActivity r = launch(CreatePaymentRequestActivity.class, null);
        r.recipientField.setText("ann@paypal.example");
        r.amountField.setText("12.50");
        r.send();
        idle();
        // The request screen's result intent stands in for the chooser pick, so it is sent like a
        // picked widget file.
        Message msg = sendWidget(c, shadowOf(r).getResultIntent());
        widgetShows(msg, "Tap to Pay");
        badCurrencyShowsInvalid(c, msg);

        // paying it ends at PayPal's approval page, which the stand-in never completes
        WidgetView.openWidget(c, msg);
        // openWidget only starts the payment screen. The test launches it from the recorded
        // intent.
        Intent open = nextActivity();
        assertEquals(SendPaymentActivity.class.getName(), open.getComponent().getClassName());
        SendPaymentActivity pay = launch(SendPaymentActivity.class, open);
        pay.pay();
        // pay() finishes the screen once the payment is set up. Only then has the approval page
        // been started.
        Host.waitFor(app, pay::isFinishing, 10000);
        Intent approval = nextActivity();
        assertEquals(Intent.ACTION_VIEW, approval.getAction());
        assertTrue(approval.getData().toString().contains("cmd=_ap-payment&paykey=AP-"));
    }

    @Test
    public void paymentIsCreatedAndCannotBeAcceptedUnpaid() throws Exception {
        ConversationActivity c = conversation();
        // The payment screen gets the conversation's server identifier. The accept screen further
        // down gets the local convo id instead.
        CreatePaymentActivity p = launch(CreatePaymentActivity.class, new Intent().putExtra("convoId", c.conversation.getIdentifier()));
        p.amountField.setText("5");
        p.send();
        Host.waitFor(app, p::isFinishing, 10000);
        Intent result = shadowOf(p).getResultIntent();
        // The result carries the approval page URL, which the chat later opens and this assertion
        // matches against the expected preapproval marker.
        Uri approvalUrl = result.getParcelableExtra("approval-url");
        assertTrue(approvalUrl.toString().contains("cmd=_ap-preapproval&preapprovalkey=PA-"));

        Message msg = sendWidget(c, result);
        // the chat opens the approval page after sending
        assertEquals(approvalUrl, nextActivity().getData());
        // The status stays at waiting because the approval page is never completed.
        widgetShows(msg, "Waiting for approval...");
        badCurrencyShowsInvalid(c, msg);

        // The msgId is the server id, so the accept screen looks up the payment on the backend.
        ReceivePaymentActivity accept = launch(ReceivePaymentActivity.class, new Intent()
                .putExtra("convoId", c.conversation.getConvoId()).putExtra("msgId", msg.getServerId()));
        accept.recipientField.setText("bea@paypal.example");
        accept.accept();
        // Accepting an unapproved payment must end in an error dialog whose message contains
        // "Couldn't authorize". The test polls for it because the check is asynchronous.
        Host.waitFor(app, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("Couldn't authorize"), 10000);
    }
}
