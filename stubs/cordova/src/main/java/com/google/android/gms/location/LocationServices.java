// Stand-in for Play services' LocationServices (com.google.android.gms.location.LocationServices):
// gives the fused location client of an activity.
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
