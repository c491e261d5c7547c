/*
 * An ArrayAdapter of strings for the search spinners: the closed spinner shows the platform's
 * spinner item layout, and the open list shows the drop-down layout.
 */
package com.rentavan.android.track.search;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Spinner adapter for the search criteria: the chosen entry as a spinner item, the choices as
 * drop-down items.
 */
public class SearchFragmentCustomStringArrayAdapter extends ArrayAdapter<String> {

    public SearchFragmentCustomStringArrayAdapter(Context context, String[] values) {
        super(context, android.R.layout.simple_spinner_item, values);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
