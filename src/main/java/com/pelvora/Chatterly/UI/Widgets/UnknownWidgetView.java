package com.pelvora.Chatterly.UI.Widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ImageView;

import com.pelvora.Chatterly.R;

/**
 * Represents a widget that isn't supported in this version of Chatterly
 */
public class UnknownWidgetView extends WidgetView
{
    /**
     * Constructs a new UnknownWidgetView object
     * @param context Application context
     */
    public UnknownWidgetView(Context context)
    {
        super(context);

        //Show warning icon
        ImageView icon = new ImageView(getContext());
        // With no id or layout rules, the icon sits at the top-left of the bubble.
        icon.setPadding(40, 20, 40, 20);
        icon.setImageResource(R.drawable.ic_warning);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(icon, lp);
    }

    /**
     * Opens the 'body' of the widget, to display something or take action
     */
    @Override
    void open()
    {
        //Show error
        AlertDialog.Builder bld = new AlertDialog.Builder(getContext());
        bld.setTitle("Unknown Widget");
        bld.setMessage("This type of widget is not supported on this device.");
        bld.setNeutralButton("Close", null);
        // The null listener means Close only dismisses the dialog. Showing it needs a context that
        // can host windows, such as an Activity.
        bld.show();
    }

    /**
     * Refreshes the icon and message of the widget
     */
    @Override
    void refresh(){}
}
