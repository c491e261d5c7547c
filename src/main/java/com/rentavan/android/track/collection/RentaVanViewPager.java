/*
 * The ViewPager used for the collection tabs, with the constructor the layout inflater calls.
 */
package com.rentavan.android.track.collection;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The pager of the collection screen's tabs.
 */
public class RentaVanViewPager extends ViewPager {

    public RentaVanViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
