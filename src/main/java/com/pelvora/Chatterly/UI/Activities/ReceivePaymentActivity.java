/*
 * Loads the payment widget named by the intent through SendPaymentActivity.readWidget and shows
 * its amount. It asks for the PayPal email that should receive the money, prefilled with the last
 * one used. Accepting sends one transaction for the widget's amount and currency to
 * PayPalUtils.doPayment, together with the widget's paymentID. The screen finishes on success and
 * shows an alert on failure.
 */
package com.pelvora.Chatterly.UI.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.pelvora.Chatterly.R;
import com.pelvora.Chatterly.UI.Views.SimpleTableView;
import com.pelvora.Chatterly.Utils.ErrorUtils;
import com.pelvora.Chatterly.Utils.PayPalUtils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Accepts the payment in message "msgId" of local conversation "convoId": the sender's PayPal
 * preapproval pays it into the PayPal account entered here.
 */
public class ReceivePaymentActivity extends Activity {
	
	/**
	 * The widget JSON. When it is null, onCreate finishes the screen before the button exists, so
	 * accept() always has it.
	 */
	JSONObject data = null;
	EditText recipientField = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		data = SendPaymentActivity.readWidget(this, getIntent());
		if (data == null) {
			Toast.makeText(this, "Unable to find the payment", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		SimpleTableView table = new SimpleTableView(this);
		setContentView(table);
		
		table.addHeader("Provider");
		table.addImageRow(R.drawable.logo_paypal);
		table.addHeader("Amount");
		// Currency and amount are joined with a space; for example, USD and 12.5 read "USD 12.5",
		// and a missing amount shows 0.0.
		table.addLabelRow(data.optString("currency") + " " + data.optDouble("amount", 0));
		
		table.addHeader("Recipient");
		// Prefilled with the address saved by the last accepted payment, or empty the first time.
		recipientField = table.addInputFieldRow(getSharedPreferences("ChatterlyPrefs", Context.MODE_PRIVATE).getString("ui.paypalEmail", ""), "Enter email address");
		recipientField.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
		table.addFooter("Enter your PayPal account email address here. The money is paid into this account.");
		
		table.addButtonRow("Accept Payment", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				accept();
			}
		});
	}
	
	void accept() {
		// A blank or spaces-only address stops here, before anything is saved or paid.
		if (recipientField.getText().toString().trim().length() == 0) {
			Toast.makeText(this, "Please enter a recipient email address.", Toast.LENGTH_LONG).show();
			return;
		}
		// The preference keeps the text as typed, while the transaction below uses the trimmed
		// address.
		getSharedPreferences("ChatterlyPrefs", Context.MODE_PRIVATE).edit().putString("ui.paypalEmail", recipientField.getText().toString()).apply();
		
		PayPalUtils.Transaction t = new PayPalUtils.Transaction();
		t.email = recipientField.getText().toString().trim();
		t.amount = data.optDouble("amount", 0);
		t.currencyCode = data.optString("currency");
		ArrayList<PayPalUtils.Transaction> transactions = new ArrayList<>();
		transactions.add(t);
		
		final ProgressDialog activityDialog = new ProgressDialog(this);
		activityDialog.setMessage("Accepting payment...");
		activityDialog.setIndeterminate(true);
		activityDialog.show();
		
		// paymentID is the preapproval key that CreatePaymentActivity stored in the widget.
		PayPalUtils.doPayment(transactions, data.optString("paymentID"), new PayPalUtils.PaymentCallback() {
			@Override
			public void onFail(String error) {
				activityDialog.dismiss();
				ErrorUtils.showAlert(ReceivePaymentActivity.this, "Payment Error", error, null);
			}
			
			@Override
			public void onComplete(String payKey, String approvalUrl) {
				activityDialog.dismiss();
				// An approval URL, when given, is opened with ACTION_VIEW; the screen finishes in
				// both cases.
				if (approvalUrl != null)
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(approvalUrl)));
				finish();
			}
		});
	}
}
