/*
 * A FragmentPagerAdapter over an array of CollectionTabs. It creates each tab's fragment class on
 * demand and uses the tab's title resource as the page id. The FragmentPagerAdapter looks up
 * existing fragments by that id, so a tab found in both the old and the new tab set keeps its
 * fragment. removeAllItems clears the tab fragments from the fragment manager.
 */
package com.rentavan.android.track.collection;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;

/**
 * One page per tab, in the order given. A page's id is its tab's title, so a page keeps its
 * fragment when the tab set changes around it.
 */
public class CollectionPagerAdapter extends FragmentPagerAdapter {

    private final FragmentManager fragmentManager;
    private final Context context;
    private final CollectionTabs[] tabs;

    public CollectionPagerAdapter(FragmentManager fragmentManager, Context context, CollectionTabs[] tabs) {
        super(fragmentManager);
        this.fragmentManager = fragmentManager;
        this.context = context;
        this.tabs = tabs;
    }

    public CollectionPagerAdapter(FragmentActivity activity, CollectionTabs[] tabs) {
        this(activity.getSupportFragmentManager(), activity, tabs);
    }

    @Override
    public Fragment getItem(int position) {
        try {
            // FragmentPagerAdapter calls this only when no fragment is stored under the item id.
            // The class needs a public no-argument constructor.
            return tabs[position].getClazz().newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            // A tab class that cannot be created is treated as a programming error and crashes at
            // once.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int getCount() {
        return tabs.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(tabs[position].getTitle());
    }

    @Override
    public long getItemId(int position) {
        // The title resource id is the same in every tab set, so, for example, the recorded tab
        // has the same id for users and for unregistered users and keeps its fragment; two tabs
        // with the same title would share one fragment.
        return tabs[position].getTitle();
    }

    /**
     * Removes the tab fragments from their fragment manager, so a new adapter starts with new
     * ones.
     */
    public void removeAllItems() {
        // Removes only CollectionTabFragment instances; any other fragments in the manager stay.
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment instanceof CollectionTabFragment) {
                transaction.remove(fragment);
            }
        }
        // Runs at once, not queued, so the fragments are gone before a new adapter asks for them.
        // Any saved state is allowed to be lost.
        transaction.commitNowAllowingStateLoss();
    }
}
