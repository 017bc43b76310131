// Stand-in for Play services' LocationCallback (com.google.android.gms.location.LocationCallback):
// receives the positions of a location request.
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult locationResult) {
    }
}
