/*
 * Shows one page of track search results in a list, fetched in the background through the remote
 * service with a request builder that holds the search string and page number. The current page is
 * kept in the launching Intent's EXTRA_SEARCH_PAGE extra. The paging buttons, the return from the
 * map screen and the result callbacks all read or update that extra before asking the service for
 * a page. onTaskComplete fills the list and records the total count from the first response;
 * setHeaderText uses that total to show a "from–to of total" header, or a no-result dialog that
 * closes the screen. Tapping a row opens text details, and a long press offers details, map or
 * share.
 */
package com.rentavan.android.track.search;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.rentavan.android.RentaVanBaseActivity;
import com.rentavan.android.R;
import com.rentavan.android.connection.AsyncTaskCompleteListener;
import com.rentavan.android.connection.RentaVanErrorResponse;
import com.rentavan.android.connection.RentaVanRemoteService;
import com.rentavan.android.connection.SearchRequestBuilder;
import com.rentavan.android.domain.SearchTrackResults;
import com.rentavan.android.domain.Track;
import com.rentavan.android.help.HelpActivity;
import com.rentavan.android.track.RentaVanTrackListAdapter;
import com.rentavan.android.track.TrackDetailsMapActivity;
import com.rentavan.android.track.TrackDetailsTextActivity;
import com.rentavan.android.track.TrackUtils;

/**
 * Display search result.
 * 
 */
public final class TrackSearchResultListActivity extends RentaVanBaseActivity implements
		AsyncTaskCompleteListener<SearchTrackResults>, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, DialogInterface.OnClickListener {

	private static final String TAG = "TrackSearchResultListActivity";

	/**
	 * Sentinel meaning no count has arrived yet; setHeaderText treats it like zero and shows the
	 * no-result dialog.
	 */
	private static final int NO_RESULT = -2;

	/**
	 * Open-ended marker: it is set as the builder's page when opening the map, and when it is the
	 * total, the header shows only a range with no total.
	 */
	private static final int MANY_RESULTS = -1;

	/**
	 * Page size used by setHeaderText to turn a page number into first and last entry numbers.
	 */
	private static final int ENTRY_PER_PAGE = 15;

	/** Build the URL to search in the background */
	private final SearchRequestBuilder requestBuilder = new SearchRequestBuilder();

	/**
	 * Total hit count, set from the first successful response only; it stays NO_RESULT until then.
	 */
	private int results = NO_RESULT;

	private RentaVanRemoteService remoteService;

	private View progressDialog;

	private ListView list;

	public static final String EXTRA_SEARCH_PAGE = "extra_search_page";

	public static final String EXTRA_SEARCH_URL = "extra_search_url";

	public static final String EXTRA_SEARCH_FILTER = "extra_search_filter";

	public static final String EXTRA_HAS_NEXT_PAGE = "extra_has_next_page";

	/**
	 * Track from the last long press, read later by the dialog's onClick actions and by showMap.
	 */
	private Track selectedCardTrack;

	private Button prev;

	private Button next;

	/**
	 * Whether the last response or map result reported another page; onClickNext ignores taps
	 * while this is false.
	 */
	private boolean hasNextPage;

	/**
	 * onClick compares the dialog's item index against these three constants, so they follow the
	 * order of the myHistoryAction array.
	 */
	private static final int DIALOG_TRACK_DETAILS = 0;

    private static final int DIALOG_MAP_BTN = 1;

	private static final int DIALOG_SHARE_BTN = 2;

    private TextView trackSearchInfo;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_search_result_list);

        remoteService = getRentavanApplication().getRemoteService();

        // Shown immediately and hidden again by onTaskComplete or onTaskError.
        progressDialog = findViewById(R.id.progress_dialog);
        progressDialog.setVisibility(View.VISIBLE);

        setMainBackgroundImg();

        Toolbar toolbar = ((Toolbar) findViewById(R.id.toolbar));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		Intent intent = getIntent();
		// A missing extra means page 1, and that default is repeated everywhere the extra is read.
		final int page = intent.getIntExtra(EXTRA_SEARCH_PAGE, 1);
		requestBuilder.setSearchString(intent.getStringExtra(EXTRA_SEARCH_URL));
		requestBuilder.setResultPage(page);

		list = (ListView) findViewById(R.id.search_result);
		prev = (Button) findViewById(R.id.paging_prev);
		next = (Button) findViewById(R.id.paging_next);

		// Prev stays enabled when starting past page 1; Next stays off until a response reports
		// more pages.
		if (page == 1) {
			enablePrevButton(false);
		}
		enableNextButton(false);

		remoteService.getSearchTracks(requestBuilder.build(), this);
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);

		// Guard so the header is added only once; trackSearchInfo is assigned only here, and
		// setHeaderText writes into it.
		if (list.getHeaderViewsCount() == 0) {
			View header = getLayoutInflater().inflate(R.layout.streamed_tracklist_search_header, list, false);
			trackSearchInfo = (TextView) header.findViewById(R.id.trackSearchInfo);
			list.addHeaderView(header, null, false);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
        String filter = getIntent().getStringExtra(EXTRA_SEARCH_FILTER);
        // The filter text, when present, is shown as the toolbar subtitle.
        if (!TextUtils.isEmpty(filter) && getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(filter);
        }

        getMenuInflater().inflate(getMenuId(), menu);
		return true;
	}

	protected int getMenuId() {
		return R.menu.search_result_list;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;

		case R.id.action_map:
			final Intent intent = new Intent(this, TrackSearchResultMapActivity.class);
			// The builder keeps MANY_RESULTS after this, so later requests set the page again
			// before building, and onTaskComplete takes the page from the Intent.
			requestBuilder.setResultPage(MANY_RESULTS);
			intent.putExtra(EXTRA_SEARCH_URL, requestBuilder.build());
			intent.putExtra(EXTRA_SEARCH_PAGE, getIntent().getIntExtra(EXTRA_SEARCH_PAGE, 1/* defaultValue */));
			intent.putExtra("extra_search_result_count", results);
			startActivityForResult(intent, /* requestCode */0);
			return true;

		case R.id.action_help:
            HelpActivity.showHelp(this, "TrackSearchResultListActivity");
    	    return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The map screen returns the page it ended on. If that is the page already shown, the list is
	 * current; otherwise the page is stored, buttons and header are updated and that page is
	 * fetched.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		final int page = data.getIntExtra(EXTRA_SEARCH_PAGE, 1/* defaultValue */);
		if (page == getIntent().getIntExtra(EXTRA_SEARCH_PAGE, 1/* defaultValue */)) {
			// no further loading needed if page not changed
			return;
		}
		getIntent().putExtra(EXTRA_SEARCH_PAGE, page);

		// Next follows the map's reported state until the new response overrides it in
		// onTaskComplete.
		hasNextPage = data.getBooleanExtra(EXTRA_HAS_NEXT_PAGE, false/* defaultValue */);
		enableNextButton(hasNextPage);
		enablePrevButton(page == 1 ? false : true);

		setHeaderText(page);

		progressDialog.setVisibility(View.VISIBLE);
		requestBuilder.setResultPage(page);

		remoteService.getSearchTracks(requestBuilder.build(), this);
	}

	@Override
	@SuppressLint("LongLogTag")
	public void onTaskComplete(final SearchTrackResults result) {
		Log.d(TAG, result.toString());
		// Responses that arrive after the screen started finishing are dropped without touching
		// views.
		if (isFinishing()) {
			return;
		}

		progressDialog.setVisibility(View.INVISIBLE);

		// hasNextPage is refreshed on every response, unlike the total below.
		hasNextPage = result.hasNext();
		// The total is taken from the first response only, so later pages keep the same count. The
		// page comes from the Intent, since opening the map sets the builder's page to MANY_RESULTS.
		if (results == NO_RESULT) {
			results = result.getResults();
			setHeaderText(getIntent().getIntExtra(EXTRA_SEARCH_PAGE, 1));
		}

		enableNextButton(result.hasNext());

		// An existing adapter gets its tracks replaced only when it is directly a
		// RentaVanTrackListAdapter; otherwise a fresh adapter is set further down.
		if (list.getAdapter() != null && !(list.getAdapter() instanceof HeaderViewListAdapter)) {
			((RentaVanTrackListAdapter) list.getAdapter()).setTracks(result.getResultTracks());
			return;
		}
		// An empty page resets the total, so setHeaderText shows the no-result dialog, which
		// closes the screen. A total of 0 has shown that dialog above already.
		if (result.getResultTracks().isEmpty()) {
			if (results != 0) {
				results = NO_RESULT;
				setHeaderText(0);
			}
			return;
		}
		list.setAdapter(new RentaVanTrackListAdapter(getRentavanApplication(), result.getResultTracks(),
				R.layout.streamed_tracklist_default));
	}

	@Override
    @SuppressLint("LongLogTag")
	public void onTaskError(final RentaVanErrorResponse<SearchTrackResults> errorResponse) {
		// On error, if no count was ever received, setHeaderText shows the no-result dialog;
		// otherwise it redraws the header for the current page.
		Log.i(TAG, "search error. status code: " + errorResponse.getHttpErrorCode());

		if (isFinishing()) {
			return;
		}

		progressDialog.setVisibility(View.INVISIBLE);
		setHeaderText(getIntent().getIntExtra(EXTRA_SEARCH_PAGE, 1));
	}

	/**
	 * Builds the header range for a page using the stored total, or shows the no-result dialog
	 * when the total is NO_RESULT or 0.
	 */
	private void setHeaderText(final int page) {
		if (results == NO_RESULT || results == 0) {

            // Pressing OK closes this screen, ending the search view.
            AlertDialog dialog = new AlertDialog.Builder(this)
                .setNegativeButton(R.string.dialog_ok_btn, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        finish();
                    }
                })
                .setTitle(R.string.dialog_no_search_result_header)
                .setMessage(R.string.dialog_no_search_result_txt)
                .create();
            dialog.show();

			return;
		}

		// Page 3 gives 1 + 15 * 2 = 31. A page of 0 or below is used as is, so page 0 gives 1.
		int pageBegin = 1 + ENTRY_PER_PAGE * (page > 0 ? page - 1 : page);
		// With a total of 40 on page 3, 40 < 46, so the end is 40; with a total of 100, the end is
		// 31 + 14 = 45. MANY_RESULTS always takes the full-page end.
		int pageEnd = results < pageBegin + ENTRY_PER_PAGE && results != MANY_RESULTS ? results
				: pageBegin + ENTRY_PER_PAGE - 1;

		if (results == MANY_RESULTS) {
            trackSearchInfo.setText(getString(R.string.fragment_search_search_result_header_many, pageBegin, pageEnd));
			return;
		}

        trackSearchInfo
            .setText(getString(R.string.fragment_search_search_result_header, pageBegin, pageEnd, results));
	}

    private void setMainBackgroundImg() {
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setBackgroundResource(getRentavanApplication().getBackgroundResourceId());
    }

	private void enableNextButton(final boolean enable) {
		next.setEnabled(enable);
	}

	private void enablePrevButton(final boolean enable) {
		prev.setEnabled(enable);
	}

	/**
	 * The header is updated from the known total before the request, and the new page is stored in
	 * the Intent so later reads agree.
	 */
	public void onClickNext(final View v) {

		if (!hasNextPage) {
			return;
		}
		final int page = getIntent().getIntExtra(EXTRA_SEARCH_PAGE, 1) + 1;
		enablePrevButton(true);
		setHeaderText(page);
		getIntent().putExtra(EXTRA_SEARCH_PAGE, page);
		progressDialog.setVisibility(View.VISIBLE);

		Log.e(TAG, "page: " + page);
		requestBuilder.setResultPage(page);
		remoteService.getSearchTracks(requestBuilder.build(), this);
	}

	public void onClickPrev(final View v) {
		// Going back from page 2 or lower clamps to page 1 and disables Prev there.
		int page = getIntent().getIntExtra(EXTRA_SEARCH_PAGE, 1/* defaultValue */) - 1;
		if (page <= 1) {
			enablePrevButton(false);
			page = 1;
		}
		setHeaderText(page);
		getIntent().putExtra(EXTRA_SEARCH_PAGE, page);
		progressDialog.setVisibility(View.VISIBLE);

		requestBuilder.setResultPage(page);
		remoteService.getSearchTracks(requestBuilder.build(), this);
	}

    /**
     * Relies on selectedCardTrack having been set by a long press.
     */
    private void showMap() {
        Intent i = new Intent(this, TrackDetailsMapActivity.class);
        i.putExtra("track_id", selectedCardTrack.getFileId());
        startActivity(i);
    }

    private void showTrackDetailsText(Track track) {
        Intent i = new Intent(this, TrackDetailsTextActivity.class);
        i.putExtra("fileId", track.getFileId());
        startActivity(i);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, View view, final int index, final long id) {
        // The parent's adapter counts header rows, so index maps straight to a track. The header
        // was added as not selectable, so it never reaches here.
        final Track track = (Track) parent.getAdapter().getItem(index);
        showTrackDetailsText(track);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int index, long id) {
        selectedCardTrack = (Track) parent.getAdapter().getItem(index);
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(selectedCardTrack.getTrackName())
            .setItems(getApplication().getResources().getStringArray(R.array.myHistoryAction), this)
            .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // Returning true consumes the long press so onItemClick does not also fire.
        return true;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Indices other than the three constants do nothing.
        switch (which) {
        case DIALOG_TRACK_DETAILS:
            showTrackDetailsText(selectedCardTrack);
            break;

        case DIALOG_MAP_BTN:
            showMap();
            break;

        case DIALOG_SHARE_BTN:
            TrackUtils.shareTrack(selectedCardTrack, this);
            break;
        }
    }
}
