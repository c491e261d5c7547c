package com.rentavan.android.track.collection;

import androidx.fragment.app.Fragment;

/**
 * A tab of the collection screen.
 */
public abstract class CollectionTabFragment extends Fragment {

    /**
     * @return the string resource id of the tab's title.
     */
    public abstract int getTitleResource();
}
