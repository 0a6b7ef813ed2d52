/*
 * Wraps the PayPal Adaptive Payments JSON API to create a preapproval, read back a preapproval's
 * details, and pay one or more receivers. Credentials, URLs and the sandbox flag live in static
 * fields that the setters fill before any request is made. Each public operation starts its own
 * worker thread, builds a JSON payload and sends it through sendRequest, which gets its headers
 * from createRequest. The result is then posted to the caller's callback on the main thread
 * through getHandler. A payment with a preapproval key first fetches that preapproval's details to
 * learn the sender email, then sends the Pay request.
 */
package com.pelvora.Chatterly.Utils;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import com.pelvora.Shared.ServerSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayPalUtils
{
	/**
	 * Picks the sandbox or live hosts, both for API calls in createRequest and for the approval
	 * URLs handed to callbacks. Like the other static fields, it is shared by every call and every
	 * worker thread.
	 */
	static boolean sandbox = false;
	static String securityUserID = null;
	static String securityPassword = null;
	static String securitySignature = null;
	static String securityAppID = null;
	static String deviceID = null;
	static String returnUrl = null;
	static String cancelUrl = null;
	/**
	 * Created on first use by getHandler and bound to the main looper, so every callback posted
	 * through it runs on the UI thread.
	 */
	static Handler handler = null;
	
	static Handler getHandler()
	{
		if (handler == null)
			handler = new Handler(Looper.getMainLooper());
		return handler;
	}
	
	public static void setSandbox(boolean s) { sandbox = s; }
	public static void setUserID(String s) { securityUserID = s; }
	public static void setPassword(String s) { securityPassword = s; }
	public static void setSignature(String s) { securitySignature = s; }
	public static void setApplicationID(String s) { securityAppID = s; }
	public static void setDeviceID(String s) { deviceID = s; }
	public static void setReturnURL(String s) { returnUrl = s; }
	public static void setCancelURL(String s) { cancelUrl = s; }
	
	
	/**
	 * The base URL is the "paypalURL" server setting when one exists, otherwise https plus the
	 * sandbox or live host, and the endpoint path is appended to it. The connection is configured
	 * but not yet opened for writing.
	 */
	static HttpURLConnection createRequest(String endpoint) throws IOException
	{
		String server;
		
		if (sandbox)
			server = "svcs.sandbox.paypal.com";
		else
			server = "svcs.paypal.com";
		
		
		String paypalURL = ServerSettings.getString("paypalURL");
		URL url = new URL((paypalURL != null ? paypalURL : "https://" + server) + endpoint);
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		conn.setRequestMethod("POST");
		conn.setRequestProperty("X-PAYPAL-SECURITY-USERID", securityUserID);
		conn.setRequestProperty("X-PAYPAL-SECURITY-PASSWORD", securityPassword);
		conn.setRequestProperty("X-PAYPAL-SECURITY-SIGNATURE", securitySignature);
		// In sandbox mode a fixed application ID string is sent instead of securityAppID.
		conn.setRequestProperty("X-PAYPAL-APPLICATION-ID", sandbox ? "YOUR_SANDBOX_APP_ID" : securityAppID);
		conn.setRequestProperty("X-PAYPAL-REQUEST-DATA-FORMAT", "JSON");
		conn.setRequestProperty("X-PAYPAL-RESPONSE-DATA-FORMAT", "JSON");
		conn.setRequestProperty("X-PAYPAL-DEVICE-ID", deviceID);
		conn.setRequestProperty("X-PAYPAL-DEVICE-IPADDRESS", "127.0.0.1");
		conn.setRequestProperty("Content-Type", "application/json");
		// Both directions are enabled because sendRequest writes the JSON body first and then
		// reads the response.
		conn.setDoInput(true);
		conn.setDoOutput(true);
		
		return conn;
	}
	
	/**
	 * Blocks on network I/O, so it is only called from the worker threads. It writes the payload,
	 * reads the whole response in chunks of up to 32768 chars until read returns a non-positive
	 * count, and parses the text as one JSON object. IO and parse errors propagate, and each
	 * caller turns them into "payment_error".
	 */
	static JSONObject sendRequest(String endpoint, JSONObject payload) throws IOException, JSONException
	{
		HttpURLConnection conn = createRequest(endpoint);
		OutputStreamWriter os = new OutputStreamWriter(conn.getOutputStream());
		
		os.write(payload.toString());
		os.close();
		
		// HttpURLConnection throws an IOException here for HTTP error statuses, which the caller's
		// catch reports as "payment_error".
		InputStreamReader is = new InputStreamReader(conn.getInputStream());
		char[] bfr = new char[32768];
		StringBuilder sb = new StringBuilder();
		int amt;
		
		while ((amt = is.read(bfr)) > 0)
			sb.append(bfr, 0, amt);
		
		is.close();
		
		return new JSONObject(sb.toString());
	}
	
	/**
	 * Posts the key to PreapprovalDetails and treats the call as successful when the response has
	 * no non-empty "error" array. On success the full response object goes to the callback
	 * unchanged.
	 */
	public static void getPreapprovalInfo(final String preapprovalKey, final PreapprovalInfoCallback cb)
	{
		Thread t = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					JSONObject payload = new JSONObject();
					payload.put("preapprovalKey", preapprovalKey);
					
					JSONObject env = new JSONObject();
					env.put("errorLanguage", "en_US");
					payload.put("requestEnvelope", env);
					
					
					final JSONObject json = sendRequest("/AdaptivePayments/PreapprovalDetails", payload);
					// Failures arrive as an "error" array in the response, and only the first
					// entry's message is passed on.
					JSONArray errs = json.optJSONArray("error");
					
					if (errs != null && errs.length() > 0)
					{
						final String errmsg = ((JSONObject)errs.get(0)).optString("message");
						getHandler().post(new Runnable()
						{
							@Override
							public void run()
							{
								cb.onFail(errmsg == null ? "payment_error" : errmsg);
							}
						});
					}
					else
					{
						getHandler().post(new Runnable()
						{
							@Override
							public void run()
							{
								cb.onComplete(preapprovalKey, json);
							}
						});
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					getHandler().post(new Runnable()
					{
						@Override
						public void run()
						{
							cb.onFail("payment_error");
						}
					});
				}
			}
		};
		t.start();
	}
	
	/**
	 * An empty list calls onComplete(null, null) at once, on the calling thread rather than
	 * through the handler. Without a key the payment goes straight out. With a key, details are
	 * looked up first and any lookup failure is forwarded unchanged to cb.
	 */
	public static void doPayment(final ArrayList<Transaction> transactions, final String preapprovalKey, final PaymentCallback cb)
	{
		if (transactions.size() == 0)
			cb.onComplete(null, null);
		else if (preapprovalKey == null)
		{
			doPayment(transactions, null, null, cb);
		}
		else
		{
			// Look up the preapproval info.
			getPreapprovalInfo(preapprovalKey, new PreapprovalInfoCallback()
			{
				@Override
				public void onFail(String error)
				{
					cb.onFail(error);
				}
				
				@Override
				public void onComplete(String prKey, JSONObject dict)
				{
					doPayment(transactions, preapprovalKey, dict.optString("senderEmail"), cb);
				}
			});
		}
	}
	
	/**
	 * Builds and sends the Pay request on a worker thread. The list must be non-empty because the
	 * currency is read from element 0, and the public overload guarantees that.
	 */
	static void doPayment(final ArrayList<Transaction> transactions, final String preapprovalKey, final String senderEmail, final PaymentCallback cb)
	{
		Thread t = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					JSONObject payload = new JSONObject();
					payload.put("actionType", "PAY");
					payload.put("returnUrl", returnUrl);
					payload.put("cancelUrl", cancelUrl);
					// Only the first transaction's currencyCode is used for the whole request.
					payload.put("currencyCode", transactions.get(0).currencyCode);
					if (preapprovalKey != null)
						payload.put("preapprovalKey", preapprovalKey);
					
					payload.put("reverseAllParallelPaymentsOnError", "true");
					if (senderEmail != null)
						payload.put("senderEmail", senderEmail);
					// With several receivers the payment is chained: the first receiver is flagged
					// primary and pays the fees. A single receiver leaves the fees with the
					// sender.
					payload.put("feesPayer", transactions.size() > 1 ? "PRIMARYRECEIVER" : "SENDER");
					
					JSONObject env = new JSONObject();
					env.put("errorLanguage", "en_US");
					payload.put("requestEnvelope", env);
					
					JSONObject d = new JSONObject();
					payload.put("receiverList", d);
					
					JSONArray trs = new JSONArray();
					d.put("receiver", trs);
					
					// This loop variable shadows the Thread t declared outside it.
					for (Transaction t : transactions)
					{
						// Amounts are sent as plain decimals, independent of the device locale.
						NumberFormat df = NumberFormat.getNumberInstance(Locale.US);
						df.setGroupingUsed(false);
						// Grouping off and at most two fraction digits, so 1234.567 is sent as
						// "1234.57" and 12.5 as "12.5".
						df.setMaximumFractionDigits(2);
						
						JSONObject tr = new JSONObject();
						tr.put("email", t.email);
						tr.put("amount", df.format(t.amount));
						trs.put(tr);
						if (transactions.size() > 1)
							tr.put("primary", (transactions.indexOf(t) == 0) ? "true" : "false");
					}
					
					
					final JSONObject json = sendRequest("/AdaptivePayments/Pay", payload);
					
					JSONArray errs = json.optJSONArray("error");
					if (errs != null && errs.length() > 0)
					{
						JSONObject o = (JSONObject)errs.get(0);
						final String errmsg = o.optString("message");
						
						getHandler().post(new Runnable()
						{
							@Override
							public void run()
							{
								cb.onFail(errmsg == null ? "payment_error" : errmsg);
							}
						});
						return;
					}
					
					// Every later branch needs the pay key, so a response without one fails early.
					final String payKey  = json.optString("payKey");
					
					if (payKey == null || payKey.isEmpty())
					{
						getHandler().post(new Runnable()
						{
							@Override
							public void run()
							{
								cb.onFail("payment_error");
							}
						});
						return;
					}
					
					// Examine the status.
					String state = json.optString("paymentExecStatus");
					// State handling: CREATED with a preapproval key fails, and CREATED without
					// one returns an approval URL for the user to visit. COMPLETED, PENDING and
					// PROCESSING succeed with no URL, and any other state fails.
					if (state.equalsIgnoreCase("CREATED") && preapprovalKey != null)
					{
						// A preapproved payment still in the CREATED state was not authorized.
						getHandler().post(new Runnable()
						{
							@Override
							public void run()
							{
								cb.onFail("Couldn't authorize the transaction.");
							}
						});
						return;
					}
					else if (state.equalsIgnoreCase("CREATED"))
					{
						getHandler().post(new Runnable()
						{
							@Override
							public void run()
							{
								// The user finishes the payment at this web URL, which is built
								// from the pay key.
								cb.onComplete(payKey, "https://" + (sandbox ? "www.sandbox.paypal.com" : "www.paypal.com") + "/cgi-bin/webscr?cmd=_ap-payment&paykey=" + payKey);
							}
						});
						return;
					}
					else if (!state.equalsIgnoreCase("COMPLETED") && !state.equalsIgnoreCase("PENDING")
						&& !state.equalsIgnoreCase("PROCESSING"))
					{
						getHandler().post(new Runnable()
						{
							@Override
							public void run()
							{
								cb.onFail("payment_error");
							}
						});
						return;
					}
					
					
					getHandler().post(new Runnable()
					{
						@Override
						public void run()
						{
							// A null approvalUrl tells the caller that the payment needs no
							// further approval step.
							cb.onComplete(payKey, null);
						}
					});
				}
				catch (Exception e)
				{
					e.printStackTrace();
					getHandler().post(new Runnable()
					{
						@Override
						public void run()
						{
							cb.onFail("payment_error");
						}
					});
				}
			}
		};
		t.start();
	}
	
	
	/**
	 * Requests a preapproval valid for one week with a total cap of amount. On success it returns
	 * the preapproval key together with the web URL where the user approves it.
	 */
	@SuppressLint("SimpleDateFormat")
	public static void createPreapproval(final double amount, final boolean willBeChained, final String currencyCode, final PreapprovalCallback cb)
	{
		Thread t = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					JSONObject payload = new JSONObject();
					payload.put("returnUrl", returnUrl);
					payload.put("cancelUrl", cancelUrl);
					payload.put("currencyCode", currencyCode);
					// The cap is put as a JSON number, not formatted as a two-decimal string like
					// the payment amounts.
					payload.put("maxTotalAmountOfAllPayments", amount);
					payload.put("displayMaxTotalAmount", "true");
					// Uses the same fee payer choice that doPayment makes for a multi-receiver
					// (chained) payment.
					payload.put("feesPayer", willBeChained ? "PRIMARYRECEIVER" : "SENDER");
					
					SimpleDateFormat sdf = new SimpleDateFormat( "yyyy'-'MM'-'dd'T'HH':'mm':'ss'Z'" );
					// The pattern ends in a literal 'Z', so the time must be in UTC.
					sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
					Date startDate = new Date();
					Date endDate = new Date(startDate.getTime() + 604800000); // +1 week
					System.out.println("Start date: " + sdf.format(startDate));
					payload.put("startingDate", sdf.format(startDate));
					payload.put("endingDate", sdf.format(endDate));
					
					JSONObject env = new JSONObject();
					env.put("errorLanguage", "en_US");
					payload.put("requestEnvelope", env);
					
					JSONObject client = new JSONObject();
					client.put("applicationId", "Chatterly");
					client.put("model", "Android");
					payload.put("clientDetails", client);
					
					JSONObject json = sendRequest("/AdaptivePayments/Preapproval", payload);
					
					JSONArray errs = json.optJSONArray("error");
					if (errs != null && errs.length() > 0)
					{
						final String errmsg = ((JSONObject)errs.get(0)).optString("message");
						getHandler().post(new Runnable()
						{
							@Override
							public void run()
							{
								cb.onFail(errmsg == null ? "payment_error" : errmsg);
							}
						});
						return;
					}
					else
					{
						final String preapprovalKey = json.optString("preapprovalKey");
						
						if (preapprovalKey == null || preapprovalKey.isEmpty())
						{
							getHandler().post(new Runnable()
							{
								@Override
								public void run()
								{
									cb.onFail("payment_error");
								}
							});
						}
						else
						{
							getHandler().post(new Runnable()
							{
								@Override
								public void run()
								{
									// The user approves the preapproval at this URL, and the key
									// can later be passed to doPayment.
									cb.onComplete(preapprovalKey, "https://" + (sandbox ? "www.sandbox.paypal.com" : "www.paypal.com") + "/cgi-bin/webscr?cmd=_ap-preapproval&preapprovalkey=" + preapprovalKey);
								}
							});
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					getHandler().post(new Runnable()
					{
						@Override
						public void run()
						{
							cb.onFail("payment_error");
						}
					});
				}
			}
		};
		t.start();
	}
	
	
	
	/**
	 * A single receiver. Only the first element's currencyCode is used, and amount is sent with at
	 * most two fraction digits.
	 */
	public static class Transaction
	{
		public String email, currencyCode;
		public double amount;
	}
	
	/**
	 * onFail receives the first PayPal error message, or "payment_error" for exceptions and
	 * responses without a key.
	 */
	public interface PreapprovalCallback
	{
		public void onFail(String error);
		public void onComplete(String preapprovalKey, String approvalUrl);
	}
	
	public interface PreapprovalInfoCallback
	{
		public void onFail(String error);
		/**
		 * jsonInfo is the complete PreapprovalDetails response, and doPayment reads "senderEmail"
		 * from it.
		 */
		public void onComplete(String preapprovalKey, JSONObject jsonInfo);
	}

	public interface PaymentCallback
	{
		public void onFail(String error);
		/**
		 * approvalUrl is null when the payment completed or is pending without user approval, and
		 * both arguments are null for an empty transaction list.
		 */
		public void onComplete(String payKey, String approvalUrl);
	}
}
