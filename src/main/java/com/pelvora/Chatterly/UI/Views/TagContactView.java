/*
 * Shows up to two of a contact's tags stacked vertically as tag pills, or a dimmed "Add tag" pill
 * when the contact has none. A click opens TagActivity for that contact. setContact must be called
 * before any click, since both refresh and performClick read the stored contact.
 */
package com.pelvora.Chatterly.UI.Views;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvora.Chatterly.Database.Contact;
import com.pelvora.Chatterly.R;
import com.pelvora.Chatterly.UI.Activities.TagActivity;
import com.pelvora.Chatterly.UI.Drawables.TagDrawable;

public class TagContactView extends LinearLayout
{
    Contact contact = null;

    public TagContactView(Context context)
    {
        super(context);

        setOrientation(LinearLayout.VERTICAL);
        setClickable(true);
    }

    public void setContact(Contact c)
    {
        contact = c;

        refresh();
    }

    /**
     * When addBtn is true, the pill is drawn dimmed: icon alpha 0x80, text 0x88ffffff, and false
     * passed to TagDrawable.
     */
    View createTagView(String tag, boolean addBtn)
    {
        //Create tag view
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setBackground(new TagDrawable(!addBtn));

        //Add image
        ImageView img = new ImageView(getContext());
        img.setImageResource(R.drawable.ic_tag);
        img.setImageAlpha(addBtn ? 0x80 : 0xFF);
        img.setPadding(2, 0, 4, 0);
        img.setScaleType(ImageView.ScaleType.CENTER);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layout.addView(img, lp);

        //Add text
        TextView tv = new TextView(getContext());
        // Tags longer than 13 characters are cut, e.g. a 20-character tag shows its first 13
        // characters plus "...", 16 in all.
        tv.setText((tag.length() > 13) ? (tag.substring(0, 13) + "...") : tag);
        tv.setTextAppearance(getContext(), android.R.style.TextAppearance_Small);
        tv.setTextColor(addBtn ? 0x88ffffff : 0xffffffff);
        tv.setPadding(2, 0, 0, 0);
        tv.setShadowLayer(2, 0, 1, 0xff000000);
        layout.addView(tv);

        return layout;
    }

    /**
     * Rebuilds all children from the contact's current tags, so it can be called again after the
     * tags change.
     */
    public void refresh()
    {
        //Clear all children
        removeAllViews();

        //Only add first 2
        int count = 0;
        for (String tag : contact.getTags())
        {
            // Post-increment lets the first two tags through (count 0 and 1); the third sees 2 and
            // stops the loop.
            if (count++ >= 2)
                break;

            //Create tag view
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // 4 px above and below each tag keeps stacked pills apart.
            llp.setMargins(0, 4, 0, 4);
            addView(createTagView(tag, false), llp);
        }

        //If no tags
        if (contact.getTags().size() == 0)
            addView(createTagView("Add tag", true));
    }

    /**
     * The superclass runs first so any click listener and accessibility event still fire. Then the
     * tag screen opens with the contact's identifier under the "contactId" extra.
     */
    @Override
    public boolean performClick()
    {
        //Super
        super.performClick();

        //Show tag activity for this contact
        Intent i = new Intent(getContext(), TagActivity.class);
        i.putExtra("contactId", contact.getIdentifier());
        getContext().startActivity(i);

        return true;
    }
}
