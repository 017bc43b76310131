/*
 * Serves location requests from a Cordova web layer through the Play services fused location
 * client, with a getLastLocation action added to permission checks, one-shot positions, repeating
 * watches and watch removal. The position and watch paths parse the same options into
 * LocationOptions, build a LocationRequest, and register a MyLocationCallback that converts each
 * Location into JSON and replies through the caller's CallbackContext. getLastLocation instead
 * reads the client's cached location through Task listeners and builds its JSON inline. Watches
 * live in _watchMap under the caller's id until cleared or failed. An optional timeout runs on a
 * java.util.Timer, and initialize must run first because it creates the client.
 */
package oracle.maf.plugins.geolocation;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import oracle.adfmf.util.Utility;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeolocationPlayServicesV2 extends CordovaPlugin {

  private final String TAG = "GeolocationPlayServicesV2Plugin";

  /**
   * Created in initialize; every location action depends on it, so none may run earlier.
   */
  private FusedLocationProviderClient _fusedLocationClient;
  /**
   * Only the latest getPermission caller is kept, and onRequestPermissionResult answers that one.
   */
  private CallbackContext _permissionCallbackContext;
  /**
   * Holds repeating watches only, keyed by the id given to watchPosition; one-shot and
   * last-location callbacks are never stored.
   */
  private Map<String, LocationCallback> _watchMap = new HashMap<String, LocationCallback>();

  /**
   * Coarse and fine are requested as a pair and hasPermission requires both.
   */
  String[] permissions = { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION };

  /**
   * The purpose of this method is to initialise the fusedLocationClient
   * which is used to interact with the location services.
   *
   * @param cordova The context of the main Activity.
   * @param webView The CordovaWebView Cordova is running in.
   */
  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    super.initialize(cordova, webView);
    _fusedLocationClient = LocationServices.getFusedLocationProviderClient(cordova.getActivity());
  }

  /**
   * Five action strings return true; anything else returns false, telling Cordova the action was
   * not handled.
   */
  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    if (action.equals("getPermission")) {
      _permissionCallbackContext = callbackContext;

      // When both permissions are already held the reply goes out now; otherwise
      // onRequestPermissionResult sends it after the request with code 0.
      if (hasPermission()) {
        PluginResult result = new PluginResult(PluginResult.Status.OK);
        _permissionCallbackContext.sendPluginResult(result);
      } else {
        PermissionHelper.requestPermissions(this, 0, permissions);
      }

      return true;
    } else if (action.equals("getCurrentPosition")) {
      _getCurrentPosition(args, callbackContext);
      return true;
    } else if (action.equals("watchPosition")) {
      _watchPosition(args, callbackContext);
      return true;
    } else if (action.equals("clearWatch")) {
      _clearWatch(args, callbackContext);
      return true;
    } else if (action.equals("getLastLocation")) {
      _getLastLocation(args, callbackContext);
      return true;
    }

    return false;
  }

  /**
   * One denied entry turns the whole answer into ILLEGAL_ACCESS_EXCEPTION; an empty grantResults
   * array reaches OK, and requestCode is ignored.
   */
  @Override
  public void onRequestPermissionResult(int requestCode, String[] permissions,
      int[] grantResults) throws JSONException {
    PluginResult result;

    if (_permissionCallbackContext != null) {
      for (int r : grantResults) {
        if (r == PackageManager.PERMISSION_DENIED) {
          LOG.d(TAG, "Permission Denied!");
          result = new PluginResult(PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION);
          _permissionCallbackContext.sendPluginResult(result);
          return;
        }
      }

      result = new PluginResult(PluginResult.Status.OK);
      _permissionCallbackContext.sendPluginResult(result);
    }
  }

  /**
   * Stops at the first permission not held, so true requires every listed permission.
   */
  public boolean hasPermission() {
    for (String p : permissions) {
      if (!PermissionHelper.hasPermission(this, p)) {
        return false;
      }
    }

    return true;
  }

  /**
   * Reads options from index 0 like getCurrentPosition, but only the timeout matters here. With a
   * positive timeout, a null location or a failed task sends nothing from the listeners, and the
   * timer's "Timeout" error is the reply. With no timeout, those cases answer at once. This JSON
   * has no altitudeAccuracy field, unlike onLocationResult.
   */
  private void _getLastLocation(JSONArray args, CallbackContext context) {
    final LocationOptions locationOptions = _createLocationOptions(args, 0);
    // The callback is not registered; its constructor only schedules the timeout failure.
    final MyLocationCallback timeoutCallback = new MyLocationCallback(context, "singleResult", locationOptions.getTimeout(), true);
    _createLocationRequest(locationOptions);
    _fusedLocationClient.getLastLocation()
      .addOnSuccessListener(new OnSuccessListener<Location>() {
        // The Task listeners run after getLastLocation completes, so this method returns before
        // any reply is sent.
        @Override
        public void onSuccess(Location location) {
          // Got last known location, which may be null.
          if (location != null)
            try {
              final JSONObject json = new JSONObject();
              json.put("latitude", location.getLatitude());
              json.put("longitude", location.getLongitude());
              json.put("altitude", location.getAltitude());
              json.put("accuracy", location.getAccuracy());
              json.put("heading", location.getBearing());
              json.put("velocity", location.getSpeed());
              json.put("timestamp", location.getTime());
              
              // The reply cancels the timer created above, so no "Timeout" error follows a success.
              timeoutCallback.cancelTimeout();
              PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, json);
              context.sendPluginResult(pluginResult);
          } catch (JSONException jsonException) {
              // A JSON error here answers NO_RESULT rather than ERROR.
              PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
              context.sendPluginResult(pluginResult);
          }
          // Without a position, a pending timer reports "Timeout"; with no timer, answer now.
          else if (locationOptions.getTimeout() <= 0) {
            context.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Location unavailable"));
          }
        }
    })
    .addOnFailureListener(new OnFailureListener() {
        @Override
        public void onFailure(Exception e) {
          // Mirrors the null-location branch: with a positive timeout the timer supplies the error
          // instead of the exception message.
          if (locationOptions.getTimeout() <= 0)
            context.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
        }
    });
  }

  /**
   * The callback is registered but kept out of _watchMap; it unregisters itself on its first
   * success or failure.
   */
  private void _getCurrentPosition(JSONArray args, CallbackContext callbackContext) {

    final LocationOptions locationOptions = _createLocationOptions(args, 0);
    // Starting the timer in the constructor means the timeout counts from this call.
    final MyLocationCallback locationCallback = new MyLocationCallback(callbackContext, "singleResult", locationOptions.getTimeout(), true);
    final LocationRequest locationRequest = _createLocationRequest(locationOptions);

    _fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
  }

  /**
   * Expects args as [id, enableHighAccuracy, maximumAge, timeout]; for example ["w1", false, 2000,
   * 0] gives balanced power, a 2000 ms interval and no timeout.
   */
  private void _watchPosition(JSONArray args, CallbackContext callbackContext) {

    final String id = args.optString(0);
    final LocationOptions locationOptions = _createLocationOptions(args, 1);
    final MyLocationCallback locationCallback = new MyLocationCallback(callbackContext, id, locationOptions.getTimeout());

    _watchMap.put(id, locationCallback);

    final LocationRequest locationRequest = _createLocationRequest(locationOptions);
    _fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
  }

  /**
   * The OK reply is sent even when no watch had that id.
   */
  private void _clearWatch(JSONArray args, CallbackContext callbackContext) {

    final String id = args.optString(0);

    _justClearWatch(id);

    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
  }

  /**
   * Removing the map entry first makes repeated clears harmless; _onFailure also calls this for
   * watches, so a failure clears the timer, the entry and the registration.
   */
  private void _justClearWatch(String id) {
    if (Utility.isNotEmpty(id)) {
      final LocationCallback locationCallback = _watchMap.remove(id);

      // Only MyLocationCallback instances enter the map, so the cast inside holds.
      if (locationCallback != null) {
        ((MyLocationCallback) locationCallback).cancelTimeout();
        _fusedLocationClient.removeLocationUpdates(locationCallback);
      }
    }
  }

  /**
   * Reads a boolean and two ints from consecutive indexes; with startingIndex 0 they are 0, 1 and
   * 2, and missing values default to false and 0.
   */
  private LocationOptions _createLocationOptions(JSONArray args, int startingIndex) {

    final int base = startingIndex;
    startingIndex++;
    final boolean enableHighAccuracy = args.optBoolean(base);
    final int maximumAge = args.optInt(startingIndex);
    final int timeout = args.optInt(++startingIndex);
    return new LocationOptions(enableHighAccuracy, maximumAge, timeout);
  }

  /**
   * The timeout is not set on the request; MyLocationCallback's timer enforces it.
   */
  private LocationRequest _createLocationRequest(LocationOptions locationOptions) {

    final LocationRequest locationRequest = LocationRequest.create();
    locationRequest.setPriority(locationOptions.getPriority());
    locationRequest.setInterval(locationOptions.getInterval());
    return locationRequest;
  }

  /**
   * _singleResult chooses one-shot behaviour (unregister after the first reply) or watch behaviour
   * (keep the Cordova callback open).
   */
  private class MyLocationCallback extends LocationCallback {

    private final CallbackContext _context;
    private final String _id;
    private final boolean _singleResult;
    /**
     * Null means no timeout is pending: none was requested, it fired, or something cancelled it.
     */
    private Timer _timer;

    MyLocationCallback(CallbackContext context, String id, int timeout) {
      this(context, id, timeout, false);
    }

    MyLocationCallback(CallbackContext context, String id, int timeout, boolean singleResult) {
      _context = context;
      _id = id;
      _singleResult = singleResult;

      // Timeout is in milliseconds, so 5000 schedules TimeoutTask after 5 s; zero or less
      // schedules nothing.
      if (timeout > 0) {
        _timer = new Timer();
        _timer.schedule(new TimeoutTask(this), timeout);
      } else
        _timer = null;
    }

    /**
     * Called on the timer thread; finding _timer null means a result or cancel got there first, so
     * no late "Timeout" is sent.
     */
    public synchronized void onTimeout() {
      if (_timer == null)
        return;

      _timer.cancel();
      _timer = null;
      _onFailure("Timeout");
    }

    /**
     * Used by _justClearWatch and by the getLastLocation success path to stop a pending timeout
     * without sending any reply.
     */
    synchronized void cancelTimeout() {
      if (_timer != null) {
        _timer.cancel();
        _timer = null;
      }
    }

    /**
     * Cancelling the timer first means even a null result stops the timeout, which only guards the
     * first delivery.
     */
    @Override
    public synchronized void onLocationResult(LocationResult locationResult) {
      if (_timer != null) {
        _timer.cancel();
        _timer = null;
      }

      if (locationResult == null) {
        _onFailure("Location unavailable");
        return;
      }

      final List<Location> locationList = locationResult.getLocations();

      // Every location in the batch produces a separate reply.
      for (Location location : locationList) {
        try {
          JSONObject json = new JSONObject();
          json.put("latitude", location.getLatitude());
          json.put("longitude", location.getLongitude());
          json.put("altitude", location.getAltitude());
          json.put("accuracy", location.getAccuracy());
          json.put("heading", location.getBearing());
          json.put("velocity", location.getSpeed());
          json.put("timestamp", location.getTime());

          float verticalAccuracy = 0.0f;
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            verticalAccuracy = location.getVerticalAccuracyMeters();

          json.put("altitudeAccuracy", verticalAccuracy);// Using 0.0f as verticalAccuracy is supported on Android API level 26 or greater

          _onSuccess(json);
        } catch (JSONException jsonException) {
          _onFailure(jsonException.getMessage());
        }
      }
    }

    private void _onSuccess(JSONObject json) {
      PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, json);

      // Watches set keepCallback so the JavaScript side keeps receiving updates; a one-shot
      // request unregisters itself from the client.
      if (!_singleResult)
        pluginResult.setKeepCallback(true);
      else
        _fusedLocationClient.removeLocationUpdates(this);

      _context.sendPluginResult(pluginResult);
    }

    private void _onFailure(String errorMessage) {
      // A watch goes through _justClearWatch to drop its entry and registration; the ERROR result
      // lacks keepCallback and so ends the Cordova callback.
      if (!_singleResult)
        GeolocationPlayServicesV2.this._justClearWatch(_id);
      else
        _fusedLocationClient.removeLocationUpdates(this);

      PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, errorMessage);
      _context.sendPluginResult(pluginResult);
    }
  }

  /**
   * Runs on the Timer thread and forwards to the synchronized onTimeout.
   */
  private class TimeoutTask extends TimerTask {

    private final MyLocationCallback _locationCallback;

    TimeoutTask(MyLocationCallback locationCallback) {
      _locationCallback = locationCallback;
    }

    @Override
    public void run() {
      _locationCallback.onTimeout();
    }
  }

  private static class LocationOptions {

    private final boolean _enableHighAccuracy;
    private final int _maximumAge;
    private final int _timeout;

    LocationOptions(boolean enableHighAccuracy, int maximumAge, int timeout) {
      _enableHighAccuracy = enableHighAccuracy;
      _maximumAge = maximumAge;
      _timeout = timeout;
    }

    int getPriority() {
      return _enableHighAccuracy ? LocationRequest.PRIORITY_HIGH_ACCURACY
                                 : LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
    }

    /**
     * maximumAge doubles as the request interval in milliseconds.
     */
    int getInterval() {
      return _maximumAge;
    }

    int getTimeout() {
      return _timeout;
    }
  }
}
