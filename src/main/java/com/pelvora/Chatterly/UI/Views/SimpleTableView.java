/*
 * Builds a scrolling form in code. A single vertical LinearLayout inside the ScrollView receives
 * headers, footers and full-width rows in the order they are added. Each add method appends one
 * view and records its kind and the view itself. addHeader reads that record to trim the spacing
 * of a footer placed directly before it. Row methods return their inner widget so callers can read
 * or change its value and attach listeners.
 */
package com.pelvora.Chatterly.UI.Views;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelvora.Chatterly.R;

public class SimpleTableView extends ScrollView
{
    static final int ITEMTYPE_NONE = 0;
    static final int ITEMTYPE_HEADER = 1;
    static final int ITEMTYPE_ROW = 2;
    static final int ITEMTYPE_FOOTER = 3;

    /**
     * A ScrollView holds a single child, so all content is added to this layout.
     */
    LinearLayout layout = null;

    int lastItemType = ITEMTYPE_NONE; //What was the last item added.
    /**
     * Null until the first add. Only addHeader reads it, and only when the last item was a footer,
     * so it is set by then.
     */
    View lastItem = null;

    public SimpleTableView(Context context)
    {
        super(context);

        layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 20 px of bottom padding leaves room under the last item when scrolled to the end.
        layout.setPadding(0, 0, 0, 20);
        addView(layout);
    }

    /**
     * Headers have 25 px of top padding. When a header follows a footer, the footer's 25 px bottom
     * padding is cut to 0, so the gap between sections is 25 px rather than 50 px.
     */
    public void addHeader(String text)
    {
        //If last thing added was a footer, change the padding
        if (lastItemType == ITEMTYPE_FOOTER)
            lastItem.setPadding(10, 5, 10, 0);

        TextView tv = new TextView(getContext());
        tv.setText(text);
        tv.setTextAppearance(getContext(), android.R.style.TextAppearance_DeviceDefault_Medium);
        tv.setPadding(10,25,10,5);
        layout.addView(tv);

        lastItemType = ITEMTYPE_HEADER;
        lastItem = tv;
    }

    public void addFooter(String text)
    {
        TextView tv = new TextView(getContext());
        tv.setText(text);
        tv.setTextAppearance(getContext(), android.R.style.TextAppearance_DeviceDefault_Small);
        // The 25 px bottom padding separates this section from whatever follows; addHeader cuts it
        // to 0 if a header comes next.
        tv.setPadding(10,5,10,25);
        layout.addView(tv);

        lastItemType = ITEMTYPE_FOOTER;
        lastItem = tv;
    }

    public ImageView addImageRow(int resId)
    {
        //Setup linear layout
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setBackgroundResource(R.drawable.simpletableview_row_background);
        layout.addView(row);

        //Create image
        ImageView img = new ImageView(getContext());
        img.setImageResource(resId);
        img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        img.setPadding(10,10,10,10);

        //Add image
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Weight 1 lets the image take all the width of its row.
        lp.weight = 1;
        row.addView(img, lp);

        lastItemType = ITEMTYPE_ROW;
        lastItem = row;

        return img;
    }

    /**
     * The prefix is optional. The row divider only shows between children, so it appears only when
     * a prefix label sits left of the field.
     */
    public EditText addInputFieldRow(String initialText, String placeholderText, String prefix)
    {
        //Setup linear layout
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setBackgroundResource(R.drawable.simpletableview_row_background);
        row.setDividerDrawable(getContext().getResources().getDrawable(R.drawable.simpletableview_row_item_divider));
        row.setDividerPadding(0);
        row.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        layout.addView(row);

        //Add prefix, if applicable
        if (prefix != null)
        {
            TextView txt = new TextView(getContext());
            txt.setText(prefix);
            txt.setPadding(10, 15, 10, 15);
            txt.setBackground(null);
            txt.setMaxLines(1);

            //Mark non-expandable (no weight)
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Weight 0 keeps the prefix at its text width while the field takes the rest.
            lp.weight = 0;
            row.addView(txt, lp);
        }

        //Create item
        EditText txt = new EditText(getContext());
        txt.setText(initialText);
        txt.setHint(placeholderText);
        txt.setPadding(10, 10, 10, 10);
        txt.setBackground(null);

        //Add textview
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Weight 1 gives the field all the width the prefix does not use.
        lp.weight = 1;
        row.addView(txt, lp);

        lastItemType = ITEMTYPE_ROW;
        lastItem = row;

        return txt;
    }

    /**
     * Same row without a prefix label.
     */
    public EditText addInputFieldRow(String initialText, String placeholderText)
    {
        return addInputFieldRow(initialText, placeholderText, null);
    }

    public TextView addLabelRow(String text)
    {
        //Setup linear layout
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setBackgroundResource(R.drawable.simpletableview_row_background);
        layout.addView(row);

        //Create item
        TextView txt = new TextView(getContext());
        txt.setText(text);
        txt.setPadding(10, 15, 10, 15);
        txt.setBackground(null);

        //Add textview
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Weight 1 stretches the label across the full row.
        lp.weight = 1;
        row.addView(txt, lp);

        lastItemType = ITEMTYPE_ROW;
        lastItem = row;

        return txt;
    }

    /**
     * Adds a borderless full-width button. Its own touch handling draws the pressed tint and
     * decides when a click counts.
     */
    public Button addButtonRow(String text, OnClickListener listener)
    {
        //Setup linear layout
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setBackgroundResource(R.drawable.simpletableview_row_background);
        layout.addView(row);

        //Create button
        Button txt = new Button(getContext());
        txt.setText(text);
        txt.setPadding(0, 0, 0, 0);
        txt.setBackground(null);
        txt.setTextAppearance(getContext(), android.R.style.TextAppearance_DeviceDefault_Large);

        //Add button
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.weight = 1;
        row.addView(txt, lp);

        //Highlight while pressed, and only click if released inside the button
        txt.setOnTouchListener(new OnTouchListener()
        {
            // Whether the current finger is inside the button's bounds. Each button gets its own
            // listener, so buttons do not share this state.
            boolean isInside = false;

            @Override
            public boolean onTouch(View v, MotionEvent e)
            {
                //Debug
                System.out.println("Here");

                if (e.getAction() == MotionEvent.ACTION_DOWN)
                {
                    // Pressing tints the background with black at alpha 0x10.
                    v.setBackgroundColor(0x10000000);
                    isInside = true;
                }
                else if (e.getAction() == MotionEvent.ACTION_MOVE)
                {
                    //Determine if outside view
                    if (e.getX() < 0 || e.getY() < 0 || e.getX() > v.getWidth() || e.getY() > v.getHeight())
                    {
                        // Touch coordinates are relative to the view, so with a width of 300, x=-5
                        // or x=310 is outside. The tint is only changed when the finger crosses
                        // the edge, not on every move.
                        if (isInside)
                            v.setBackground(null);

                        isInside = false;
                    }
                    else
                    {
                        if (!isInside)
                            v.setBackgroundColor(0x10000000);

                        isInside = true;
                    }
                }
                else if (e.getAction() == MotionEvent.ACTION_OUTSIDE || e.getAction() == MotionEvent.ACTION_CANCEL)
                {
                    // An outside or cancel event clears the tint and forgets the press, so a later
                    // up event will not click.
                    if (isInside)
                        v.setBackground(null);

                    isInside = false;
                }
                else if (e.getAction() == MotionEvent.ACTION_UP)
                {
                    // Releasing always clears the tint, but clicks only if the finger is still
                    // inside. Dragging off the button and releasing there does nothing.
                    v.setBackground(null);

                    //If inside, click
                    if (isInside)
                        v.performClick();
                }

                // Every event is consumed, so the Button's own press and click handling never
                // runs; clicks come only from performClick above.
                return true;
            }
        });
        // The listener is optional; with null the button still shows the press tint but has no
        // click action.
        if (listener != null) txt.setOnClickListener(listener);

        lastItemType = ITEMTYPE_ROW;
        lastItem = row;

        // The Button is returned so callers can change its text or state later.
        return txt;
    }
}
