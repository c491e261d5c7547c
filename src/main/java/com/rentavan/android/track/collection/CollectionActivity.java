package com.rentavan.android.track.collection;

import android.os.Bundle;
import androidx.viewpager.widget.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.rentavan.android.RentaVanAbstractActivity;
import com.rentavan.android.GPSiesdroidApplication;
import com.rentavan.android.R;

/**
 * Activity that hold the fragments for collecting tracks.
 */
public class CollectionActivity extends RentaVanAbstractActivity implements View.OnClickListener {

	private static final String TAG = CollectionActivity.class.getSimpleName();
	private GPSiesdroidApplication application;
	private boolean authenticated;

	private RentaVanViewPager viewPager;

	private Button bookmarks;
	private Button history;
	private Button mytracks;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_collection);
		application = getRentavanApplication();
		/* inverted so that the first onResume sets up the pager */
		authenticated = !application.getApplicationUser().isAuthenticated();

		setMainBackground();

		viewPager = (RentaVanViewPager) findViewById(R.id.pager);
		mytracks = (Button) findViewById(R.id.tab_mytracks);
		history = (Button) findViewById(R.id.tab_history);
		bookmarks = (Button) findViewById(R.id.tab_bookmarks);

		mytracks.setOnClickListener(this);
		history.setOnClickListener(this);
		bookmarks.setOnClickListener(this);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override public void onPageSelected(int position) {
				setSelectedTab(position);
			}

			@Override public void onPageScrollStateChanged(int state) {
			}
		});
	}

	private void setMainBackground() {
		LinearLayout mainContainer = (LinearLayout) findViewById(R.id.collectionMainContainer);
		mainContainer.setBackgroundResource(application.getBackgroundResourceId());
	}

	/**
	 * retrieve tab id of current selected tab.
	 * @return integer of tab id
	 */
	public int getSelectedTabId() {
		return viewPager.getCurrentItem();
	}

	@Override
	protected void onResume() {
		super.onResume();
		boolean isAuthenticated = application.getApplicationUser().isAuthenticated();

		if (authenticated != isAuthenticated) {
			// Must be updated before setSelectedTab, which uses this field to map pager positions
			// to buttons.
			authenticated = isAuthenticated;
			if (viewPager.getAdapter() != null) {
				Log.d(TAG, "remove all view pager elements");
				((CollectionPagerAdapter) viewPager.getAdapter()).removeAllItems();
				viewPager.setAdapter(null);
			}

			if (isAuthenticated) {
				CollectionPagerAdapter adapter =
						new CollectionPagerAdapter(this, CollectionTabsForUsers.values());
				viewPager.setAdapter(adapter);
				bookmarks.setEnabled(true);
				viewPager.setCurrentItem(0, false);
				setSelectedTab(0);
			} else {
				CollectionPagerAdapter adapter =
						new CollectionPagerAdapter(this, CollectionTabsForUnregistered.values());
				viewPager.setAdapter(adapter);
				bookmarks.setEnabled(false); // This feature works only when user is logged in...
				// Without a bookmarks tab, pager position 1 is the history tab.
				viewPager.setCurrentItem(1, false);
				setSelectedTab(1);
			}
		}
	}

	/** deselect all tabs but the one at the given position */
	private void setSelectedTab(int position) {
		mytracks.setSelected(false);
		bookmarks.setSelected(false);
		history.setSelected(false);

		// Unregistered pagers lack the bookmarks tab, so positions shift by one, e.g. position 0
		// maps to id 1, the my-tracks button.
		int id = (authenticated ? position : position + 1);
		switch (id) {
			case 0:
				bookmarks.setSelected(true);
				break;
			case 1:
				mytracks.setSelected(true);
				break;
			case 2:
				history.setSelected(true);
				break;
		}
	}

	@Override
	protected int getMenuId() {
		return R.menu.global;
	}

	@Override public void onClick(View v) {
		// Each tab button's tag must be a numeric string giving a pager position; otherwise
		// parseInt throws.
		// Without a bookmarks tab the pager positions shift by one, as in setSelectedTab.
		viewPager.setCurrentItem(Integer.parseInt((String) v.getTag()) - (authenticated ? 0 : 1), true);
	}
}
