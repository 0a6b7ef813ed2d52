/*
 * Wraps any object together with a set of flag bits and turns it into a list row by choosing a
 * renderer from the object's runtime class. The static renderer list is searched in registration
 * order. The first renderer whose class type equals the object's class or one of its supertypes
 * wins, and the default renderer handles anything else. The flags and the recycled view pass
 * straight to the chosen renderer.
 */
package com.pelvora.Chatterly.UI.Views;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.pelvora.Chatterly.UI.Views.ListItemRenderers.ListItemContactRenderer;
import com.pelvora.Chatterly.UI.Views.ListItemRenderers.ListItemConversationRenderer;
import com.pelvora.Chatterly.UI.Views.ListItemRenderers.ListItemDateRenderer;
import com.pelvora.Chatterly.UI.Views.ListItemRenderers.ListItemDefaultRenderer;
import com.pelvora.Chatterly.UI.Views.ListItemRenderers.ListItemLinkedEmailRenderer;
import com.pelvora.Chatterly.UI.Views.ListItemRenderers.ListItemMemberRenderer;
import com.pelvora.Chatterly.UI.Views.ListItemRenderers.ListItemMessageRenderer;
import com.pelvora.Chatterly.UI.Views.ListItemRenderers.ListItemPublicConversationRenderer;
import com.pelvora.Chatterly.UI.Views.ListItemRenderers.ListItemRenderer;
import com.pelvora.Chatterly.UI.Views.ListItemRenderers.ListItemViewRenderer;

import java.util.ArrayList;

public class ListItem
{
    /**
     * Each flag is a separate bit, so they combine with |, e.g. FLAG_DISABLED | FLAG_CHECKED = 5.
     */
    public static final int FLAG_DISABLED = 1 << 0;
    public static final int FLAG_FULLHEIGHT = 1 << 1;
    public static final int FLAG_CHECKED = 1 << 2;
    public static final int FLAG_SHOWTAGS = 1 << 3;
    public static final int FLAG_DARK_BACKGROUND = 1 << 4;
    public static final int FLAG_SMALLTEXT = 1 << 5;

    static ListItemDefaultRenderer defaultRenderer = new ListItemDefaultRenderer();
    /**
     * Shared by every item and filled once by the static block below.
     */
    static ArrayList<ListItemRenderer> renderers = new ArrayList<>();

    Object object = null;
    int flags = 0;

    public ListItem(Object object)
    {
        this.object = object;
        flags = 0;
    }

    public ListItem(Object object, int flags)
    {
        this.object = object;
        this.flags = flags;
    }

    /**
     * Order matters: the first match wins, so a renderer for a supertype registered earlier would
     * hide a more specific one registered later.
     */
    static
    {
        //Register renderers
        renderers.add(new ListItemDateRenderer());
        renderers.add(new ListItemViewRenderer());
        renderers.add(new ListItemConversationRenderer());
        renderers.add(new ListItemMessageRenderer());
        renderers.add(new ListItemContactRenderer());
        renderers.add(new ListItemMemberRenderer());
        renderers.add(new ListItemLinkedEmailRenderer());
        renderers.add(new ListItemPublicConversationRenderer());
    }

    public View getView(View convertView, ViewGroup parent)
    {
        //Get appropriate renderer
        ListItemRenderer renderer = null;
        for (ListItemRenderer r : renderers)
        {
            // isAssignableFrom also matches subclasses of the renderer's class type.
            if (r.getClassType().isAssignableFrom(object.getClass()))
            {
                renderer = r;
                break;
            }
        }

        if (renderer == null)
            renderer = defaultRenderer;

        //Get useful metrics
        DisplayMetrics metrics = parent.getContext().getResources().getDisplayMetrics();

        // convertView is handed on so the renderer can reuse a recycled view, with metrics taken
        // from the parent's resources.
        return renderer.getView(object, convertView, parent, metrics, flags);
    }
}
