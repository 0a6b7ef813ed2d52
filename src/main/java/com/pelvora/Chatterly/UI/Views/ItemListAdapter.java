/*
 * Holds an ordered list of ListItems for a list view. getView hands each row to its item, and the
 * FLAG_DISABLED bit decides which rows report themselves as enabled.
 */
package com.pelvora.Chatterly.UI.Views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * List adapter over ListItems. getItem returns the object each item wraps, and each row is drawn
 * by the item's renderer.
 */
public class ItemListAdapter extends BaseAdapter
{
    ArrayList<ListItem> items = new ArrayList<>();

    public void add(ListItem item)
    {
        items.add(item);
    }

    public void clear()
    {
        items.clear();
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return items.get(position).object;
    }

    @Override
    public long getItemId(int position)
    {
        // The position doubles as the id, so an item's id changes when items before it are added
        // or cleared.
        return position;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        // Returning false makes the list ask isEnabled for each row.
        return false;
    }

    @Override
    public boolean isEnabled(int position)
    {
        return (items.get(position).flags & ListItem.FLAG_DISABLED) == 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        return items.get(position).getView(convertView, parent);
    }
}
