/*
 * Turns an array of drawer items into list rows by reusing the platform's activated single-line
 * row. Each row shows the item's title and icon.
 */
package com.rentavan.android.navigation;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * One drawer row per item: its icon left of its title.
 */
public class RentaVanNavArrayAdapter extends ArrayAdapter<RentaVanNavigationDrawerItem> {

    public RentaVanNavArrayAdapter(Context context, RentaVanNavigationDrawerItem[] items) {
        // This row layout shows the activated state, so the list's checked row is highlighted.
        super(context, android.R.layout.simple_list_item_activated_1, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The platform row is a single TextView, so the cast holds. super.getView reuses
        // convertView when there is one, which is why the text and icon are set again on every
        // call.
        final TextView row = (TextView) super.getView(position, convertView, parent);
        final RentaVanNavigationDrawerItem item = getItem(position);
        row.setText(item.getTitleId());
        // The icon goes in the left slot at its own size; 0 leaves the other three slots empty.
        row.setCompoundDrawablesWithIntrinsicBounds(item.getIconId(), 0, 0, 0);
        return row;
    }
}
