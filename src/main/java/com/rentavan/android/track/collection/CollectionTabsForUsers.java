/*
 * Lists the collection tabs for logged-in users, each pairing a fragment class with a title
 * resource, in declaration order as values() returns it. BOOKMARKS takes position 0, so recorded
 * tracks and history sit one position later than in CollectionTabsForUnregistered.
 */
package com.rentavan.android.track.collection;

import androidx.fragment.app.Fragment;

import com.rentavan.android.R;

/**
 * Enum for describing tabs and their fragment.
 */
public enum CollectionTabsForUsers implements CollectionTabs {
	BOOKMARKS(BookmarksFragment.class, R.string.my_compilation_tab_bookmarks),
	RECORDED_TRACKS(RecordedTracksTabFragment.class, R.string.my_compilation_tab_recorded),
	TRACK_HISTORY(TrackHistoryTabFragment.class, R.string.my_compilation_tab_history);

	private final Class<? extends Fragment> clazz;
	private final int title;


	CollectionTabsForUsers(Class<? extends Fragment> clazz, int title) {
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
