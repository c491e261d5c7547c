package com.rentavan.android.track.search;

import android.content.Context;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;

import com.rentavan.android.connection.AsyncTaskCompleteListener;
import com.rentavan.android.domain.Address;
import com.rentavan.android.domain.Position;

import java.io.IOException;
import java.util.List;

/**
 * Convert address into latitude and longitude position.
 */
public final class AddressConverter extends AsyncTask<Void, Void, Void> {
    /**
     * Because the Geocoder is built in the constructor, it is created on the thread that calls
     * getLatLngFromAddress, not in the background.
     */
    private static final String TAG = AddressConverter.class.getSimpleName();

    private Geocoder                                    geocoder;
    private String                                      address;
    private List<android.location.Address>              addresses;
    private AsyncTaskCompleteListener<Address> callback;

    /**
     * Constructor.
     *
     * @param context  - context neccessary for geocoder.
     * @param callback - callback.
     * @param address  - address to find.
     */
    private AddressConverter(Context context, AsyncTaskCompleteListener<Address> callback, String address) {
        this.geocoder = new Geocoder(context);
        this.address = address;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            // Runs off the UI thread and asks for at most one match. If an IOException is thrown,
            // addresses stays null.
            addresses = geocoder.getFromLocationName(address, 1);
        } catch (final IOException ex) {
            Log.e(TAG, "error get location from address: " + address);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // A failed lookup (null) and a lookup with no match (empty) are both reported as an error
        // with a null response.
        if( addresses == null || addresses.size() == 0){
            callback.onTaskError(null);
        }else {
            final Address domainAddress = new Address();
            // Only the first match's coordinates are used, and the name is the text the user
            // entered, not the geocoder's name.
            domainAddress.setLocation(new Position(addresses.get(0).getLatitude(), addresses.get(0).getLongitude()));
            domainAddress.setName(address);
            callback.onTaskComplete(domainAddress);
        }
    }

    /**
     * Convert address into position.
     *
     * @param context  - context necessary for geocoding.
     * @param callback - callback after finished geocoding.
     * @param address  - address to define the position.
     */
    public static void getLatLngFromAddress(Context context, AsyncTaskCompleteListener<Address> callback, String address) {
        // A new task is created for every call because an AsyncTask instance can be executed only
        // once.
        new AddressConverter(context, callback, address).execute();
    }

}
