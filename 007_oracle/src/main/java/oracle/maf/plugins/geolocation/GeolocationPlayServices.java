/*
 * Serves location requests from a Cordova web layer through the Play services fused location
 * client. execute routes four action strings to a permission check, a one-shot position, repeating
 * watches and watch removal. Both position paths parse the same options into LocationOptions,
 * build a LocationRequest from them, and register a MyLocationCallback that turns each Location
 * into JSON and replies through the caller's CallbackContext. Watches are kept in _watchMap under
 * the caller's id so clearWatch can find and unregister them. An optional timeout runs on a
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

public class GeolocationPlayServices extends CordovaPlugin {

  private final String TAG = "GeolocationPlayServicesPlugin";

  /**
   * Set once in initialize; every location action uses it, so no action can work before initialize
   * has run.
   */
  private FusedLocationProviderClient _fusedLocationClient;
  /**
   * Holds only the most recent getPermission caller, because onRequestPermissionResult answers
   * whichever context is stored when the system reply arrives.
   */
  private CallbackContext _permissionCallbackContext;
  /**
   * Holds only repeating watches, keyed by the id passed to watchPosition; one-shot requests are
   * never stored here.
   */
  private Map<String, LocationCallback> _watchMap = new HashMap<String, LocationCallback>();

  /**
   * Both permissions are requested together, and hasPermission needs each of them granted.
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
   * Returns true for the four known actions and false for any other string, which tells Cordova
   * the action is not handled.
   */
  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    if (action.equals("getPermission")) {
      _permissionCallbackContext = callbackContext;

      // If both permissions are already held, the reply is sent at once; otherwise it comes later
      // from onRequestPermissionResult after the request with code 0.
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
    }

    return false;
  }

  /**
   * A single denied entry fails the whole request, so coarse granted with fine denied still yields
   * ILLEGAL_ACCESS_EXCEPTION; an empty grantResults array falls through to OK, and requestCode is
   * not checked.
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
   * Returns false at the first permission not granted, so true means every entry in permissions is
   * held.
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
   * Reads options from index 0 as [enableHighAccuracy, maximumAge, timeout]; the callback is not
   * stored in _watchMap and unregisters itself through _onSuccess or _onFailure.
   */
  private void _getCurrentPosition(JSONArray args, CallbackContext callbackContext) {

    final LocationOptions locationOptions = _createLocationOptions(args, 0);
    // The timer starts inside this constructor, so the timeout is counted from this call, before
    // the request is even registered.
    final MyLocationCallback locationCallback = new MyLocationCallback(callbackContext, "singleResult", locationOptions.getTimeout(), true);
    final LocationRequest locationRequest = _createLocationRequest(locationOptions);

    _fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
  }

  /**
   * Expects args as [id, enableHighAccuracy, maximumAge, timeout]; for example ["w1", true, 5000,
   * 10000] gives high accuracy, a 5000 ms interval and a 10 s timeout.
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
   * Replies OK whether or not the id matched a watch.
   */
  private void _clearWatch(JSONArray args, CallbackContext callbackContext) {

    final String id = args.optString(0);

    _justClearWatch(id);

    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
  }

  /**
   * Removing the entry first makes a second clear with the same id a no-op; _onFailure also calls
   * this, so a failed watch loses its timer, its map entry and its registration.
   */
  private void _justClearWatch(String id) {
    if (Utility.isNotEmpty(id)) {
      final LocationCallback locationCallback = _watchMap.remove(id);

      // The cast holds because _watchPosition only ever puts MyLocationCallback instances into the
      // map.
      if (locationCallback != null) {
        ((MyLocationCallback) locationCallback).cancelTimer();
        _fusedLocationClient.removeLocationUpdates(locationCallback);
      }
    }
  }

  /**
   * Reads three consecutive values from startingIndex: a boolean and then two ints; with
   * startingIndex 1 they come from indexes 1, 2 and 3, and missing entries become false or 0.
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
   * The timeout is not part of the request; MyLocationCallback enforces it with its own timer.
   */
  private LocationRequest _createLocationRequest(LocationOptions locationOptions) {

    final LocationRequest locationRequest = LocationRequest.create();
    locationRequest.setPriority(locationOptions.getPriority());
    locationRequest.setInterval(locationOptions.getInterval());
    return locationRequest;
  }

  /**
   * Methods touching _timer are synchronized because the timer thread and location delivery can
   * call in at the same time.
   */
  private class MyLocationCallback extends LocationCallback {

    private final CallbackContext _context;
    private final String _id;
    private final boolean _singleResult;
    /**
     * Null means no timeout is pending: none was asked for, it already fired, or a result or clear
     * cancelled it.
     */
    private Timer _timer;

    MyLocationCallback(CallbackContext context, String id, int timeout) {
      this(context, id, timeout, false);
    }

    MyLocationCallback(CallbackContext context, String id, int timeout, boolean singleResult) {
      _context = context;
      _id = id;
      _singleResult = singleResult;

      // The timeout is in milliseconds, so 10000 fires TimeoutTask after 10 s; zero or a negative
      // value never times out.
      if (timeout > 0) {
        _timer = new Timer();
        _timer.schedule(new TimeoutTask(this), timeout);
      } else
        _timer = null;
    }

    /**
     * Runs on the timer thread; the null check makes it a no-op when a result already cancelled
     * the timer, so no "Timeout" follows a delivered position.
     */
    public synchronized void onTimeout() {
      if (_timer == null)
        return;

      _timer.cancel();
      _timer = null;
      _onFailure("Timeout");
    }

    synchronized void cancelTimer() {
      if (_timer != null) {
        _timer.cancel();
        _timer = null;
      }
    }

    /**
     * Any delivery, even a null one, cancels the pending timeout first, so the timeout only covers
     * the wait for the first result.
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

      // Each location in the batch is sent as its own reply.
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

      // Watches keep the Cordova callback open so later updates reach the same JavaScript
      // callback; a one-shot request unregisters from the client instead.
      if (!_singleResult)
        pluginResult.setKeepCallback(true);
      else
        _fusedLocationClient.removeLocationUpdates(this);

      _context.sendPluginResult(pluginResult);
    }

    private void _onFailure(String errorMessage) {
      // A watch is dropped through _justClearWatch and a one-shot request is just unregistered;
      // the ERROR result has no keepCallback, so it closes the Cordova callback.
      if (!_singleResult)
        GeolocationPlayServices.this._justClearWatch(_id);
      else
        _fusedLocationClient.removeLocationUpdates(this);

      PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, errorMessage);
      _context.sendPluginResult(pluginResult);
    }
  }

  /**
   * Bridges the Timer thread to onTimeout, which does the synchronized check.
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
     * maximumAge is reused as the request interval in milliseconds.
     */
    int getInterval() {
      return _maximumAge;
    }

    int getTimeout() {
      return _timeout;
    }
  }
}
