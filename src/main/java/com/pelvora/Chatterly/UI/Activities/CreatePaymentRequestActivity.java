/*
 * Builds a form for requesting money through PayPal and returns a small JSON widget file to the
 * caller. onCreate lays out a SimpleTableView with a recipient field, prefilled from the last
 * saved email, an amount field and a send button. send() checks both fields, saves the email, and
 * posts a createRequest command to "/widget". On success it writes the request details and the
 * server's requestID into a cache file and hands that file's URI back as the activity result; on
 * failure it shows an alert.
 */
package com.pelvora.Chatterly.UI.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Toast;

import com.pelvora.Chatterly.Network.NetworkRequest;
import com.pelvora.Chatterly.R;
import com.pelvora.Chatterly.UI.Views.SimpleTableView;
import com.pelvora.Chatterly.Utils.ErrorUtils;

import java.io.File;
import java.io.FileWriter;

import org.json.JSONObject;

public class CreatePaymentRequestActivity extends Activity {
	
	/**
	 * Both fields are assigned in onCreate, so send() can only run after onCreate has built the
	 * form.
	 */
	EditText recipientField = null;
	EditText amountField = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final SimpleTableView table = new SimpleTableView(this);
		this.setContentView(table);
		
		table.addHeader("Provider");
		table.addImageRow(R.drawable.logo_paypal);
		
		// The key is written by send(), so this field holds the last recipient that was used, or
		// is empty on first use.
		final String paypalEmail = getSharedPreferences("ChatterlyPrefs", Context.MODE_PRIVATE).getString("ui.paypalEmail", "");
		
		table.addHeader("Recipient");
		recipientField = table.addInputFieldRow(paypalEmail, "Enter email address");
		recipientField.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
		recipientField.setImeOptions(EditorInfo.IME_ACTION_DONE);
		table.addFooter("Enter your PayPal account email address here. If successful, " +
				"the money will be received into this account.");
		
		table.addHeader("Amount");
		amountField = table.addInputFieldRow("", "0.00", "US$");
		amountField.setImeOptions(EditorInfo.IME_ACTION_DONE);
		amountField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		table.addFooter("Enter the amount you would like to receive.");
		
		table.addButtonRow("Send Request", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
	}
	
	void send() {
		try {
			// Trimming means a whitespace-only entry counts as empty, but the untrimmed text is
			// what gets saved and sent later.
			if (recipientField.getText().toString().trim().length() == 0) {
				Toast.makeText(this, "Please enter a recipient email address.", Toast.LENGTH_LONG).show();
			}
			else {
				// An empty field becomes 0 and is rejected below. Text that does not parse, such
				// as "1.2.3", makes parseDouble throw, and the outer catch only prints the stack
				// trace.
				final double amount = amountField.getText().length() == 0 ? 0 : Double.parseDouble(amountField.getText().toString());
				
				// Zero and negative amounts are rejected, so "0.00" parses to 0.0 and shows this
				// toast.
				if (amount <= 0) {
					Toast.makeText(this, "Please enter the amount you would like to request.", Toast.LENGTH_LONG).show();
				}
				else {
					// The callbacks capture this dialog, and both success and failed dismiss it.
					final ProgressDialog activityDialog = new ProgressDialog(this);
					activityDialog.setMessage("Sending request...");
					activityDialog.setIndeterminate(true);
					activityDialog.show();
					
					// Save Paypal email
					SharedPreferences.Editor e = getSharedPreferences("ChatterlyPrefs", Context.MODE_PRIVATE).edit();
					e.putString("ui.paypalEmail", recipientField.getText().toString());
					e.apply();
					
					// The server request carries only these three keys. The recipient and amount
					// go only into the file written on success.
					JSONObject dict = new JSONObject();
					dict.put("widget", "com.pelvora.Chatterly.Payments");
					dict.put("cmd", "createRequest");
					dict.put("provider", "PayPal");
					
					NetworkRequest.send(this, "/widget", dict, new NetworkRequest.Delegate() {
						@Override
						public void success(JSONObject data) {
							activityDialog.dismiss();
							
							try {
								// getString throws if the response has no requestID. The catch
								// below then leaves the activity open with the dialog already
								// dismissed.
								JSONObject dict = new JSONObject();
								dict.put("widget", "com.pelvora.Chatterly.Payments");
								dict.put("paymentType", "request");
								dict.put("provider", "PayPal");
								dict.put("recipient", recipientField.getText().toString());
								dict.put("amount", amount);
								dict.put("currency", "USD");
								dict.put("requestID", data.getString("requestID"));
								
								File cache = getCacheDir();
								File generated = new File(cache, "generated");
								// The file name is fixed, so each successful request overwrites
								// the previous file.
								File widget = new File(generated, "Payment Request.chatterlyWidget");
								
								// The directory is created before FileWriter opens a file inside
								// it.
								generated.mkdirs();
								
								FileWriter writer = new FileWriter(widget);
								writer.write(dict.toString());
								writer.close();
								
								Intent i = new Intent();
								// The caller reads the widget file from the result Intent's data
								// URI.
								i.setData(Uri.fromFile(widget));
								
								setResult(RESULT_OK, i);
								finish();
							}
							catch (Exception e) {
								e.printStackTrace();
							}
						}
						
						@Override
						public void progress(int sent, int sendTotal, int received, int receiveTotal) {}
						
						@Override
						public void failed(String error, JSONObject data) {
							activityDialog.dismiss();
							ErrorUtils.showAlert(CreatePaymentRequestActivity.this, "Payment Error", error, null);
						}
					});
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
