/*
 * Loads a payment request widget from a message, shows its recipient and amount, and on Pay sends
 * one PayPal transaction to that recipient. readWidget is the shared lookup from intent extras to
 * widget JSON, also used by ReceivePaymentActivity. A returned approval URL is opened so the user
 * can approve the payment, and the screen then finishes.
 */
package com.pelvora.Chatterly.UI.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.pelvora.Chatterly.Database.Conversation;
import com.pelvora.Chatterly.Database.Database;
import com.pelvora.Chatterly.Database.Message;
import com.pelvora.Chatterly.R;
import com.pelvora.Chatterly.UI.Views.SimpleTableView;
import com.pelvora.Chatterly.Utils.ErrorUtils;
import com.pelvora.Chatterly.Utils.PayPalUtils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Pays the payment request in message "msgId" of local conversation "convoId" through PayPal, and
 * opens PayPal's page to approve the payment.
 */
public class SendPaymentActivity extends Activity {
	
	/**
	 * It is null only when onCreate has already finished the screen, so pay() never runs without
	 * it.
	 */
	JSONObject data = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		data = readWidget(this, getIntent());
		if (data == null) {
			Toast.makeText(this, "Unable to find the payment request", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		SimpleTableView table = new SimpleTableView(this);
		setContentView(table);
		
		table.addHeader("Provider");
		table.addImageRow(R.drawable.logo_paypal);
		table.addHeader("Recipient");
		table.addLabelRow(data.optString("recipient"));
		table.addHeader("Amount");
		table.addLabelRow(data.optString("currency") + " " + data.optDouble("amount", 0));
		
		table.addButtonRow("Pay", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pay();
			}
		});
	}
	
	// The widget data of the message the intent names, or null
	static JSONObject readWidget(Activity act, Intent intent) {
		// convoId is read as an int, with 0 as the default; a missing conversation or message
		// makes the method return null.
		Conversation convo = Database.sharedInstance(act).getConversation(intent.getIntExtra("convoId", 0));
		Message msg = convo == null ? null : convo.getMessage(intent.getStringExtra("msgId"));
		return msg == null ? null : msg.getWidgetData(act);
	}
	
	void pay() {
		PayPalUtils.Transaction t = new PayPalUtils.Transaction();
		// Recipient, amount and currency come straight from the widget; missing keys give "" and
		// 0.
		t.email = data.optString("recipient");
		t.amount = data.optDouble("amount", 0);
		t.currencyCode = data.optString("currency");
		ArrayList<PayPalUtils.Transaction> transactions = new ArrayList<>();
		transactions.add(t);
		
		final ProgressDialog activityDialog = new ProgressDialog(this);
		activityDialog.setMessage("Paying...");
		activityDialog.setIndeterminate(true);
		activityDialog.show();
		
		// No preapproval key is passed here, unlike ReceivePaymentActivity, which passes the
		// widget's paymentID.
		PayPalUtils.doPayment(transactions, null, new PayPalUtils.PaymentCallback() {
			@Override
			public void onFail(String error) {
				activityDialog.dismiss();
				ErrorUtils.showAlert(SendPaymentActivity.this, "Payment Error", error, null);
			}
			
			@Override
			public void onComplete(String payKey, String approvalUrl) {
				activityDialog.dismiss();
				// Without an approval URL the screen just finishes.
				if (approvalUrl != null)
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(approvalUrl)));
				finish();
			}
		});
	}
}
