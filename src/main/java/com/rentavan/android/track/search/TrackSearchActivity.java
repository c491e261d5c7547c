/*
 * Collects search criteria from the embedded fragment and opens the result list with a search URL
 * built from them. For an area search, a typed area name is geocoded asynchronously and the result
 * comes back to this activity's onTaskComplete or onTaskError. With no area name, the last known
 * device location is used instead.
 */
package com.rentavan.android.track.search;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.rentavan.android.RentaVanAbstractActivity;
import com.rentavan.android.R;
import com.rentavan.android.connection.AsyncTaskCompleteListener;
import com.rentavan.android.connection.RentaVanErrorResponse;
import com.rentavan.android.connection.SearchRequestBuilder;
import com.rentavan.android.domain.Address;

public class TrackSearchActivity extends RentaVanAbstractActivity implements
        AsyncTaskCompleteListener<Address> {

    /**
     * Taken from the fragment on each search click and read again by the geocoding callbacks, so
     * it must be set before they run.
     */
    private SearchRequestBuilder searchBuilder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_track_search);
    }

    @Override
    protected int getMenuId() {
        return R.menu.global;
    }

    public void onClickSearch(View view) {
        TrackSearchFragment searchFragment = (TrackSearchFragment) getSupportFragmentManager().
                findFragmentById(R.id.fragment_search);

        searchBuilder = searchFragment.getSearchBuilder();

        if (searchFragment.searchInArea()) {
            // get GPS data from location name
            if (!TextUtils.isEmpty(searchBuilder.getArea())) {
                AddressConverter.getLatLngFromAddress(this, this, searchBuilder.getArea());
                // The search resumes in onTaskComplete once the address has been geocoded.
                return;
            }

            // set user's location
            Location location = getRentavanApplication().getLastLocation();
            // Only an empty area name reaches this point, so a missing device location ends the
            // search here.
            if (location == null && TextUtils.isEmpty(searchBuilder.getArea())) {
                // not able to obtain user's location
                Toast.makeText(this, "Can't find your current location", Toast.LENGTH_SHORT).show();
                return;
            }
            searchBuilder.setCurrentLocation(location);
        }

        startSearch();
    }

    private void startSearch() {
        Intent intent = new Intent(this, TrackSearchResultListActivity.class);
        // The result list activity reads the built URL from this extra key.
        intent.putExtra("extra_search_url", searchBuilder.build());
        this.startActivity(intent);
    }

    @Override
    public void onTaskComplete(Address address) {
        // A geocoded address without coordinates is handled like a failed lookup.
        if (address.getLocation() == null) {
            onTaskError(null);
        } else {
            // Only the coordinates are used, so the provider name is left empty.
            Location location = new Location("");
            location.setLatitude(address.getLocation().getLatitude());
            location.setLongitude(address.getLocation().getLongitude());
            searchBuilder.setCurrentLocation(location);
            startSearch();
        }
    }

    @Override
    public void onTaskError(RentaVanErrorResponse<Address> errorResponse) {
        Toast.makeText(this, R.string.search_error_address_not_found, Toast.LENGTH_LONG).show();
    }
}
