/*
 * Reads an amount in US dollars and asks PayPalUtils for a preapproval of it. Once that succeeds,
 * it writes a JSON payment widget into the app's cache. The result intent carries the widget file
 * as its data and the approval URL as the "approval-url" extra, and the activity finishes. A
 * failed preapproval shows an alert and leaves the screen open for another try.
 */
package com.pelvora.Chatterly.UI.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Toast;

import com.pelvora.Chatterly.R;
import com.pelvora.Chatterly.UI.Views.SimpleTableView;
import com.pelvora.Chatterly.Utils.ErrorUtils;
import com.pelvora.Chatterly.Utils.PayPalUtils;

import java.io.File;
import java.io.FileWriter;

import org.json.JSONObject;

/**
 * Screen for sending money into the conversation whose server id is in "convoId". A PayPal
 * preapproval is created; the caller sends the payment widget file and opens the approval URL.
 */
public class CreatePaymentActivity extends Activity {
	
	EditText amountField = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SimpleTableView table = new SimpleTableView(this);
		setContentView(table);
		
		table.addHeader("Provider");
		table.addImageRow(R.drawable.logo_paypal);
		
		table.addHeader("Amount");
		amountField = table.addInputFieldRow("", "0.00", "US$");
		amountField.setImeOptions(EditorInfo.IME_ACTION_DONE);
		amountField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		table.addFooter("Enter the amount you would like to send. You approve it on PayPal, " +
				"and the recipient accepts it in the conversation.");
		
		table.addButtonRow("Send Payment", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
	}
	
	void send() {
		// An empty field counts as 0, so it falls into the check below along with zero and
		// negative values. For example, "12.50" gives 12.5 and goes on.
		final double amount = amountField.getText().length() == 0 ? 0 : Double.parseDouble(amountField.getText().toString());
		if (amount <= 0) {
			Toast.makeText(this, "Please enter the amount you would like to send.", Toast.LENGTH_LONG).show();
			return;
		}
		
		// The indeterminate dialog stays up until either callback dismisses it.
		final ProgressDialog activityDialog = new ProgressDialog(this);
		activityDialog.setMessage("Creating payment...");
		activityDialog.setIndeterminate(true);
		activityDialog.show();
		
		PayPalUtils.createPreapproval(amount, false, "USD", new PayPalUtils.PreapprovalCallback() {
			@Override
			public void onFail(String error) {
				activityDialog.dismiss();
				ErrorUtils.showAlert(CreatePaymentActivity.this, "Payment Error", error, null);
			}
			
			@Override
			public void onComplete(String preapprovalKey, String approvalUrl) {
				activityDialog.dismiss();
				try {
					// amount and amountTotal both hold the entered amount. paymentID holds the
					// preapproval key that ReceivePaymentActivity later reads to pay out.
					JSONObject dict = new JSONObject();
					dict.put("widget", "com.pelvora.Chatterly.Payments");
					dict.put("paymentType", "payment");
					dict.put("provider", "PayPal");
					dict.put("currency", "USD");
					dict.put("amount", amount);
					dict.put("amountTotal", amount);
					dict.put("paymentID", preapprovalKey);
					
					// Every payment writes to the same cache path,
					// generated/Payment.chatterlyWidget, replacing the previous widget.
					File generated = new File(getCacheDir(), "generated");
					generated.mkdirs();
					File widget = new File(generated, "Payment.chatterlyWidget");
					FileWriter writer = new FileWriter(widget);
					writer.write(dict.toString());
					writer.close();
					
					Intent i = new Intent();
					i.setData(Uri.fromFile(widget));
					i.putExtra("approval-url", Uri.parse(approvalUrl));
					setResult(RESULT_OK, i);
					finish();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
