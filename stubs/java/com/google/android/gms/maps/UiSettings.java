// Stand-in for the Google Maps UI settings: keeps the switches the app sets (nothing is drawn).
package com.google.android.gms.maps;

public class UiSettings {

    private boolean zoomControlsEnabled;
    /**
     * False here, as are rotate gestures; Google Maps enables both by default.
     */
    private boolean compassEnabled;
    private boolean rotateGesturesEnabled;
    boolean myLocationButtonEnabled = true;
    private boolean indoorLevelPickerEnabled;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setIndoorLevelPickerEnabled(boolean enabled) {
        indoorLevelPickerEnabled = enabled;
    }
}
