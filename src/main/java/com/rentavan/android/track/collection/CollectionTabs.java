package com.rentavan.android.track.collection;

import androidx.fragment.app.Fragment;

/**
 * interface for describing tabs and their fragment.
 */
public interface CollectionTabs {
	/**
	 * getTitle returns a string resource id for the tab label.
	 */
	Class<? extends Fragment> getClazz();
	int getTitle();
}
