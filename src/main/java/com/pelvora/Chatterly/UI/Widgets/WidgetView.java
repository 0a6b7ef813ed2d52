package com.pelvora.Chatterly.UI.Widgets;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.pelvora.Chatterly.Database.Message;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Represents an interactive widget in a message bubble
 */
public abstract class WidgetView extends RelativeLayout
{
    /**
     * Handler to update widget state
     */
    Handler handler = null;
    /**
     * Timer used to refresh widget content
     */
    Timer timer = null;

    /**
     * The message object this widget represents
     */
    Message msg = null;

    /**
     * Creates a widget by the message JSON object given
     * @param ctx Application context
     * @param msg Message to get widget for
     * @return The created widget view
     */
    public static WidgetView createWidgetView(Context ctx, Message msg)
    {
        //Get the widget data
        JSONObject data = msg.getWidgetData(ctx);

        //Create the widget
        WidgetView view;
        // The widget name is matched case-insensitively. Any other value, or a missing "widget"
        // key, gives UnknownWidgetView. msg is set only after construction, so constructors must
        // not call getMessage or getData.
        if (data.optString("widget", "").equalsIgnoreCase("com.pelvora.chatterly.payments"))
            view = new PaymentWidgetView(ctx); //Payment provider
        else
            view = new UnknownWidgetView(ctx);

        //Apply message
        view.msg = msg;

        //Return widget
        return view;
    }

    /**
     * Creates and opens a widget
     * @param ctx Application context
     * @param msg Message to open widget for
     */
    public static void openWidget(Context ctx, Message msg)
    {
        //Create and open widget
        WidgetView view = createWidgetView(ctx, msg);
        // This view is never attached to a window, so its refresh timer never starts; only open
        // runs.
        view.open();
    }

    /**
     * Constructs a new WidgetView object
     * @param context Application context
     */
    public WidgetView(Context context)
    {
        // The main looper is used because timer ticks arrive on the Timer's own thread, and views
        // may only be changed on the UI thread.
        super(context);

        //Setup message handler
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Called when this layout is attached to a window
     */
    @Override
    protected void onAttachedToWindow()
    {
        // A timer is created only if none exists, so attaching again does not start a second one.
        super.onAttachedToWindow();

        //Check if we don't have a timer
        if (timer == null)
        {
            //Setup timer
            timer = new Timer("Widget Refresh Timer");
            // The first refresh runs right away (delay 0), then every 10000 ms. Fixed-rate
            // scheduling runs late ticks back to back to catch up.
            timer.scheduleAtFixedRate(new TimerTask()
            {
                @Override
                public void run()
                {
                    //Post to UI thread
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            refresh();
                        }
                    });
                }
            }, 0, 10000);
        }
    }

    /**
     * Called when this layout is detached from a window
     */
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        //Check if we have a timer
        if (timer != null)
        {
            //Cancel and clear timer
            timer.cancel();
            // A cancelled Timer cannot take new tasks, so it is cleared and the next attach builds
            // a fresh one.
            timer = null;
        }
    }

    /**
     * @return The message this widget represents
     */
    Message getMessage()
    {
        return msg;
    }

    /**
     * @return The widget data for this widget
     */
    JSONObject getData()
    {
        // Data is read from the message on every call rather than held by the view. It requires
        // msg to be set.
        return msg.getWidgetData(getContext());
    }

    /**
     * Opens the 'body' of the widget, to display something or take action
     */
    abstract void open();

    /**
     * Refreshes the icon and message of the widget
     */
    abstract void refresh();
}
