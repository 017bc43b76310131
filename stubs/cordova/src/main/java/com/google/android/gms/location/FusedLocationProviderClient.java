// Stand-in for Play services' fused location provider
// (com.google.android.gms.location.FusedLocationProviderClient), a device service. It reads the
// positions from Android's LocationManager: high accuracy listens to the GPS and network providers,
// other priorities to the network provider only; the last location is the newest last known fix of
// any provider.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {

    private final LocationManager locationManager;
    private final Map<LocationCallback, List<LocationListener>> listeners = new HashMap<LocationCallback, List<LocationListener>>();

    public FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Sends each new position to the callback; a null looper means the calling thread's looper. */
    public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        // Returns nothing here, where Play services' client returns a Task<Void> that tells
        // whether the request was registered; removeLocationUpdates likewise returns a Task there.
        removeLocationUpdates(callback);
        if (looper == null) {
            looper = Looper.myLooper();
        }
        List<LocationListener> providerListeners = new ArrayList<LocationListener>();
        for (String provider : providersFor(request.getPriority())) {
            LocationListener listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // Each fix arrives alone, one callback per fix and provider, so with high
                    // accuracy the callback gets raw GPS and network fixes in turn rather than one
                    // fused position.
                    callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                }
            };
            providerListeners.add(listener);
            locationManager.requestLocationUpdates(provider, request.getInterval(), 0f, listener, looper);
        }
        listeners.put(callback, providerListeners);
    }

    /** Stops the updates of a callback; nothing happens for one that gets none. */
    public void removeLocationUpdates(LocationCallback callback) {
        List<LocationListener> providerListeners = listeners.remove(callback);
        if (providerListeners != null) {
            for (LocationListener listener : providerListeners) {
                locationManager.removeUpdates(listener);
            }
        }
    }

    /** The newest last known position of any provider, or null when there is none. */
    public Task<Location> getLastLocation() {
        Location last = null;
        for (String provider : locationManager.getAllProviders()) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
        }
        return new Task<Location>(last);
    }

    private List<String> providersFor(int priority) {
        List<String> providers = new ArrayList<String>();
        if (priority == LocationRequest.PRIORITY_HIGH_ACCURACY) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        providers.add(LocationManager.NETWORK_PROVIDER);
        return providers;
    }
}
