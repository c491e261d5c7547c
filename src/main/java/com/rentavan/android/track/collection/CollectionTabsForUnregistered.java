/*
 * Lists the collection tabs for users who are not logged in, each pairing a fragment class with a
 * title resource. Without a bookmarks entry, recorded tracks and history sit one position lower
 * than in CollectionTabsForUsers.
 */
package com.rentavan.android.track.collection;

import androidx.fragment.app.Fragment;

import com.rentavan.android.R;

/**
 * Enum for describing tabs and their fragment.
 */
public enum CollectionTabsForUnregistered implements CollectionTabs {
	RECORDED_TRACKS(RecordedTracksTabFragment.class, R.string.my_compilation_tab_recorded),
	TRACK_HISTORY(TrackHistoryTabFragment.class, R.string.my_compilation_tab_history);

	private final Class<? extends Fragment> clazz;
	private final int title;


	CollectionTabsForUnregistered(Class<? extends Fragment> clazz, int title) {
		this.clazz = clazz;
		this.title = title;
	}

	@Override public Class<? extends Fragment> getClazz() {
		return clazz;
	}

	@Override public int getTitle() {
		return title;
	}
}
