// Stand-in for a Google Play services API handle (LocationServices.API), added to a GoogleApiClient.
package com.google.android.gms.common.api;

public final class Api {
}
