// Stand-in for the Google Maps ready callback (Google Play services need their host app).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap map);
}
