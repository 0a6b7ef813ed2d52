package com.pelvora.Chatterly.UI.Widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvora.Chatterly.Network.NetworkRequest;
import com.pelvora.Chatterly.R;
import com.pelvora.Chatterly.UI.Activities.ReceivePaymentActivity;
import com.pelvora.Chatterly.UI.Activities.SendPaymentActivity;

import java.text.NumberFormat;
import java.util.Currency;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the payment/money request widget within a chat bubble
 */
public class PaymentWidgetView extends WidgetView
{
    /**
     * The icon of this widget
     */
    ImageView icon = null;
    /**
     * The title label of this widget
     */
    TextView titleLabel = null;
    /**
     * The subtitle label of this widget
     */
    TextView subtitleLabel = null;

    /**
     * The network request to refresh the widget, when waiting on responses
     */
    NetworkRequest request = null;

    /**
     * Constructs a new PaymentWidgetView object
     * @param context Application context
     */
    public PaymentWidgetView(Context context)
    {
        super(context);
        // Ids go 1, 2, 3 in creation order so the RelativeLayout BELOW rules can point at the view
        // above; they only need to be unique inside this layout.
        int id = 1;

        //Add icon
        icon = new ImageView(getContext());
        icon.setId(id++);
        icon.setPadding(40, 20, 40, 20);
        icon.setImageResource(R.drawable.ic_money);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        addView(icon, lp);

        //Add title label
        titleLabel = new TextView(getContext());
        titleLabel.setId(id++);
        // "Loading" stays until refresh draws a known state, which never happens for a status
        // outside 0 to 3.
        titleLabel.setText("Loading");
        titleLabel.setPadding(40, 0, 40, 20);
        titleLabel.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
        titleLabel.setTextColor(Color.WHITE);
        titleLabel.setGravity(Gravity.CENTER);
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.addRule(RelativeLayout.BELOW, icon.getId());
        addView(titleLabel, lp);

        //Add subtitle label
        subtitleLabel = new TextView(getContext());
        subtitleLabel.setId(id++);
        subtitleLabel.setText("");
        subtitleLabel.setPadding(40, 0, 40, 20);
        subtitleLabel.setTextAppearance(getContext(), android.R.style.TextAppearance_Small);
        subtitleLabel.setTextColor(Color.LTGRAY);
        // The subtitle stays hidden until a refresh has something to show in it.
        subtitleLabel.setVisibility(GONE);
        subtitleLabel.setGravity(Gravity.CENTER);
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.addRule(RelativeLayout.BELOW, titleLabel.getId());
        addView(subtitleLabel, lp);
    }

    /**
     * Opens the 'body' of the widget, to display something or take action
     */
    @Override
    void open()
    {
        // Both activities receive the server id as msgId, so a message without one cannot be
        // opened.
        if ((getMessage().getServerId() == null || getMessage().getServerId().isEmpty()))
            return; //No message ID

        String type = getData().optString("paymentType", "");
        if (type.equalsIgnoreCase("payment"))
        {
            //Check if the payment can be accepted
            if (getData().optInt("status") == 1)
            {
                //Payment hasn't been accepted, accept the payment

                //Open the receive payment activity
                Intent i = new Intent(getContext(), ReceivePaymentActivity.class);
                // Only status 1 opens the accept screen. optInt gives 0 for a missing status, so a
                // payment that has not loaded its status opens nothing.
                i.putExtra("convoId", getMessage().getConversation().getConvoId());
                i.putExtra("msgId", getMessage().getServerId());
                getContext().startActivity(i);
            }
        }
        else if (type.equalsIgnoreCase("request"))
        {
            //Check if this request hasn't been fulfilled
            if (getData().optInt("status") == 0 ||
                getData().optInt("status") == 1)
            {
                //Not fulfilled, send payment for request

                //Open the send payment activity
                Intent i = new Intent(getContext(), SendPaymentActivity.class);
                // Status 0 and 1 both count as unpaid. A missing status also reads as 0 here, so a
                // request still loading can open the pay screen.
                i.putExtra("convoId", getMessage().getConversation().getConvoId());
                i.putExtra("msgId", getMessage().getServerId());
                getContext().startActivity(i);
            }
        }
    }

    /**
     * Refreshes the icon and message of the widget
     */
    @Override
    void refresh()
    {
        //Check what type of payment this is, and call the appropriate refresh method
        String type = getData().optString("paymentType", "");
        // This runs every 10 seconds from the timer. Cached data is drawn first so the widget
        // shows something while the status call runs; a successful response redraws it.
        if (type.equalsIgnoreCase("payment"))
        {
            //Refresh the payment
            refreshPayment();

            //Reload the payment state
            try
            {
                loadPaymentState();
            } catch (JSONException e) {
                // Only building the request object can throw here; the widget keeps what
                // refreshPayment drew.
                e.printStackTrace();
            }
        }
        else if (type.equalsIgnoreCase("request"))
        {
            //Refresh the payment request
            refreshRequest();

            //Reload request state
            try
            {
                loadRequestState();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else
        {
            //Unknown type, display an error
            icon.setImageResource(R.drawable.ic_warning);
            // Only the warning icon remains visible for an unrecognised type.
            titleLabel.setVisibility(GONE);
            subtitleLabel.setVisibility(GONE);
        }
    }

    /**
     * Whether the code is an ISO 4217 currency code, as Currency.getInstance needs
     */
    static boolean isCurrency(String code)
    {
        try
        {
            Currency.getInstance(code);
            return true;
        }
        catch (IllegalArgumentException e)
        {
            return false;
        }
    }

    /**
     * Refreshes the icon and message for a payment
     */
    void refreshPayment()
    {
        //Check for currency code, price, and payment ID
        if (!getData().has("currency") ||
                !isCurrency(getData().optString("currency")) ||
                !getData().has("amount") ||
                !getData().has("paymentID") ||
                !getData().has("provider") ||
                !getData().has("amountTotal"))
        {
            //Invalid
            icon.setImageResource(R.drawable.ic_warning);
            titleLabel.setText("Error");
            titleLabel.setVisibility(GONE);
            subtitleLabel.setText("Invalid payment");
            subtitleLabel.setVisibility(GONE);
        }
        else
        {//Valid payment

            //Check for invalid provider
            String provider = getData().optString("provider", "");
            // Provider is compared case-insensitively. Anything but paypal shows the warning and
            // returns before the currency is parsed.
            if (!provider.equalsIgnoreCase("paypal"))
            {//Wrong provider?
                icon.setImageResource(R.drawable.ic_warning);
                titleLabel.setText("Error");
                titleLabel.setVisibility(GONE);
                subtitleLabel.setText("Invalid provider");
                subtitleLabel.setVisibility(GONE);
                return;
            }

            //Get the price string
            NumberFormat format = NumberFormat.getCurrencyInstance();
            // Currency must be an ISO 4217 code; Currency.getInstance throws
            // IllegalArgumentException for anything else.
            format.setCurrency(Currency.getInstance(getData().optString("currency")));
            // Symbol placement and separators follow the device's default locale, e.g. amount 12.5
            // with "USD" in a US locale gives "$12.50". A non-numeric amount formats as 0.
            String price = format.format(getData().optDouble("amount", 0));

            // A missing status shows the loading state. A status outside 0 to 3 matches no branch
            // and leaves the previous display unchanged.
            if (!getData().has("status"))
            {//Not any status, loading, error getting status
                icon.setImageResource(R.drawable.ic_money);
                titleLabel.setText("Payment");
                titleLabel.setVisibility(VISIBLE);
                subtitleLabel.setText("Loading...");
                subtitleLabel.setVisibility(VISIBLE);
            }
            else if (getData().optInt("status") == 0)
            {//PENDING, waiting for approval

                icon.setImageResource(R.drawable.ic_money);
                titleLabel.setText("Payment");
                titleLabel.setVisibility(VISIBLE);
                subtitleLabel.setText("Waiting for approval...");
                subtitleLabel.setVisibility(VISIBLE);
            }
            else if (getData().optInt("status") == 1)
            {//Can be accepted

                icon.setImageResource(R.drawable.ic_money);
                titleLabel.setText("Tap to Accept");
                titleLabel.setVisibility(VISIBLE);
                // The newline puts the price and the provider on separate lines.
                subtitleLabel.setText(price + "\nvia " + provider);
                subtitleLabel.setVisibility(VISIBLE);
            }
            else if (getData().optInt("status") == 2)
            {//SUCCESSFUL

                icon.setImageResource(R.drawable.ic_tick);
                titleLabel.setText("Payment Complete");
                titleLabel.setVisibility(VISIBLE);
                subtitleLabel.setText("Sent " + price + "\nvia " + provider);
                subtitleLabel.setVisibility(VISIBLE);
            }
            else if (getData().optInt("status") == 3)
            {//CANCELLED

                icon.setImageResource(R.drawable.ic_warning);
                titleLabel.setText("Payment Cancelled");
                titleLabel.setVisibility(VISIBLE);
                subtitleLabel.setVisibility(GONE);
            }
        }

    }

    /**
     * Loads the state of a payment widget to the status
     * @throws JSONException
     */
    void loadPaymentState() throws JSONException
    {
        //Check if we're already loading the request, can't load twice
        if (request != null)
            return;

        //Generate the request dictionary
        JSONObject dict = new JSONObject();
        // The single request field allows one status call per widget at a time, shared by both
        // load methods. Timer ticks that arrive while a call is pending send nothing.
        dict.put("widget", "com.pelvora.Chatterly.Payments");
        dict.put("cmd", "paymentGetStatus");
        // This is sent even when refreshPayment has marked the data invalid.
        dict.put("paymentID", getData().optString("paymentID"));

        //Send request
        request = NetworkRequest.send(getContext(), "/widget", dict, new NetworkRequest.Delegate()
        {
            @Override
            public void success(JSONObject data)
            {
                //Clear request
                request = null;
                // request is cleared before parsing, so a JSON failure still lets the next tick
                // retry. A non-numeric status from the server is stored as 0.
                try
                {
                    //Check if a status was given
                    if (data.has("status"))
                    {
                        //Put in this widget data
                        getData().put("status", data.optInt("status", 0));
                    }

                    //Refresh payment
                    refreshPayment();
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void progress(int sent, int sendTotal, int received, int receiveTotal) {}

            // Clearing on failure lets the next tick retry. The display is left as it was.
            @Override
            public void failed(String error, JSONObject data)
            {
                //Clear request
                request = null;

                //Show error message
                System.err.println("Unable to get pament widget state: " + error);
            }
        });
    }

    /**
     * Refreshes the icon and message for a payment request
     */
    void refreshRequest()
    {
        //Check for currency code, price, and request ID
        if (!getData().has("currency") ||
                !isCurrency(getData().optString("currency")) ||
                !getData().has("amount") ||
                !getData().has("requestID"))
        {
            //Invalid
            icon.setImageResource(R.drawable.ic_warning);
            titleLabel.setText("Error");
            titleLabel.setVisibility(GONE);
            subtitleLabel.setText("Invalid payment");
            subtitleLabel.setVisibility(GONE);
        }
        else
        {//Valid payment

            //Check for invalid provider
            String provider = getData().optString("provider", "");
            // Provider is not among the required keys above. A missing provider reads as empty and
            // shows "Invalid provider".
            if (!provider.equalsIgnoreCase("paypal"))
            {//Wrong provider?
                icon.setImageResource(R.drawable.ic_warning);
                titleLabel.setText("Error");
                titleLabel.setVisibility(GONE);
                subtitleLabel.setText("Invalid provider");
                subtitleLabel.setVisibility(GONE);
                return;
            }

            //Get the price string
            NumberFormat format = NumberFormat.getCurrencyInstance();
            format.setCurrency(Currency.getInstance(getData().optString("currency")));
            String price = format.format(getData().optDouble("amount", 0));

            // Same states as a payment, except that both 0 and 1 show "Tap to Pay".
            if (!getData().has("status"))
            {//Not any status, loading, error getting status
                icon.setImageResource(R.drawable.ic_money);
                titleLabel.setText("Payment Request");
                titleLabel.setVisibility(VISIBLE);
                subtitleLabel.setText("Loading...");
                subtitleLabel.setVisibility(VISIBLE);
            }
            else if (getData().optInt("status") == 0 || getData().optInt("status") == 1)
            {//Not yet fulfilled, can be paid

                icon.setImageResource(R.drawable.ic_money);
                titleLabel.setText("Tap to Pay");
                titleLabel.setVisibility(VISIBLE);
                subtitleLabel.setText(price + "\nvia " + provider);
                subtitleLabel.setVisibility(VISIBLE);
            }
            else if (getData().optInt("status") == 1)
            {
                icon.setImageResource(R.drawable.ic_money);
                titleLabel.setText("Tap to Accept");
                titleLabel.setVisibility(VISIBLE);
                subtitleLabel.setText(price + "\nvia " + provider);
                subtitleLabel.setVisibility(VISIBLE);
            }
            else if (getData().optInt("status") == 2)
            {//SUCCESSFUL

                icon.setImageResource(R.drawable.ic_tick);
                titleLabel.setText("Payment Complete");
                titleLabel.setVisibility(VISIBLE);
                subtitleLabel.setText("Sent " + price + "\nvia " + provider);
                subtitleLabel.setVisibility(VISIBLE);
            }
            else if (getData().optInt("status") == 3)
            {//CANCELLED

                icon.setImageResource(R.drawable.ic_warning);
                titleLabel.setText("Payment Cancelled");
                titleLabel.setVisibility(VISIBLE);
                subtitleLabel.setVisibility(GONE);
            }
        }
    }

    /**
     * Loads the state of a payment request widget to the status
     * @throws JSONException
     */
    void loadRequestState() throws JSONException
    {
        //Check if we're already loading the request, can't load twice
        if (request != null)
            return;

        //Generate the request dictionary
        JSONObject dict = new JSONObject();
        dict.put("widget", "com.pelvora.Chatterly.Payments");
        dict.put("cmd", "requestGetStatus");
        dict.put("requestID", getData().optString("requestID"));

        //Send request
        request = NetworkRequest.send(getContext(), "/widget", dict, new NetworkRequest.Delegate()
        {
            @Override
            public void success(JSONObject data)
            {
                //Clear request
                request = null;
                // A zero, negative or missing amount in the response keeps the stored amount.
                try
                {
                    //Check if a status was given
                    if (data.has("status"))
                    {
                        //Put in this widget data
                        getData().put("status", data.optInt("status", 0));
                    }

                    //Check if an amount was given
                    if (data.has("amount") && data.optDouble("amount", 0) > 0)
                    {
                        //Put in this widget data
                        getData().put("amount", data.optDouble("amount", 0));
                    }

                    //Refresh request
                    refreshRequest();
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void progress(int sent, int sendTotal, int received, int receiveTotal) {}

            @Override
            public void failed(String error, JSONObject data)
            {
                //Clear request
                request = null;

                //Show error message
                System.err.println("Unable to get payment request widget state: " + error);
            }
        });
    }
}
