/*
 * Reads location state from LocationManager: whether a provider is on, a device position passed to
 * a Handler.Callback, and the distance between two coordinates. GetDevicePosition first looks for
 * a last known fix. When none exists, it registers listeners that unregister on their first update
 * and hand that location to the same callback. The callback gets the shared Message at once, with
 * obj holding a fix or null, and may get it again when a listener fires. An exception is reported
 * as a null Message instead.
 */
package com.galneno.controls.statics;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.List;

public class GPS {

    public static boolean IsEnabled() {
        return IsEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Uses Application.context rather than a passed Context; any exception is logged and read as
     * disabled.
     */
    public static boolean IsEnabled(String provider)
    {
        try {
            LocationManager lm = (LocationManager) Application.context.getSystemService(Context.LOCATION_SERVICE);
            return lm.isProviderEnabled(provider);
        }
        catch (Exception e) {
            ErrorHandler.PrintError(e);
            return false;
        }
    }

    /**
     * Defaults: updates no more often than every 1000 ms and 10 m, using only the best enabled
     * provider.
     */
    public static void GetDevicePosition(final Context context_, final Handler.Callback callback) {
        GetDevicePosition(context_, callback, 1000, 10);
    }

    public static void GetDevicePosition(final Context context_, final Handler.Callback callback, final long min_time_ms, final float min_distance_m) {
        GetDevicePosition(context_, callback, min_time_ms, min_distance_m, false);
    }

    public static void GetDevicePosition(final Context context_, final Handler.Callback callback, final long min_time_ms, final float min_distance_m, final boolean use_all_providers)
    {
        // One Message is shared by the immediate callback and any later listener callback, so an
        // arriving update overwrites obj.
        final Message msg = new Message();
        try
        {
            final LocationManager locationManager = (LocationManager) context_.getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();

            if(use_all_providers) {
                List<String> providers = locationManager.getAllProviders();
                // One slot per provider; slots for providers the loop never reached stay null, and
                // runRemoveListeners skips them.
                final LocationListener[] locations = new LocationListener[providers.size()];

                final Runnable runRemoveListeners = new Runnable() { @Override public void run() {
                    for(int i = 0; i < locations.length; i++) {
                        if(locations[i] != null) {
                            try { locationManager.removeUpdates(locations[i]);
                            } catch (SecurityException e) { ErrorHandler.PrintError(e); }
                        }
                    }
                }};

                try {
                for (int i = 0; i < providers.size(); i++) {
                    String provider = providers.get(i);
                    Location loc = locationManager.getLastKnownLocation(provider);
                    // The first provider with a stored fix ends the loop, but listeners already
                    // registered for earlier providers are not removed here and can still call
                    // back.
                    if (loc != null) {
                        msg.obj = loc;
                        break;
                    }
                    locationManager.requestLocationUpdates(provider, min_time_ms, min_distance_m,
                            locations[i] = new LocationListener() {
                                @Override public void onLocationChanged(Location location) {
                                    // Unregisters every listener from this batch before reporting.
                                    runRemoveListeners.run();
                                    msg.obj = location;
                                    if(callback != null) {
                                        callback.handleMessage(msg);
                                    }
                                }
                                @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
                                @Override public void onProviderEnabled(String provider) {}
                                @Override public void onProviderDisabled(String provider) {}
                            });
                }
                } catch (RuntimeException e) {
                    runRemoveListeners.run();
                    throw e;
                }
            } else {
                // An empty Criteria with enabledOnly true asks for any enabled provider; an error
                // from here on falls to the catch blocks.
                String provider = locationManager.getBestProvider(criteria, true);
                Location loc = locationManager.getLastKnownLocation(provider);
                if (loc == null) {
                    locationManager.requestLocationUpdates(provider, min_time_ms, min_distance_m, new LocationListener() {
                        @Override public void onLocationChanged(Location location) {
                            // The listener removes itself, so it reports only its first update.
                            try { locationManager.removeUpdates(this);
                            } catch (SecurityException e) { ErrorHandler.PrintError(e); }
                            msg.obj = location;
                            if(callback != null) {
                                callback.handleMessage(msg);
                            }
                        }
                        @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
                        @Override public void onProviderEnabled(String provider) {}
                        @Override public void onProviderDisabled(String provider) {}
                    });
                } else {
                    msg.obj = loc;
                }
            }

            // Runs whether or not a fix was found, so callers must handle msg.obj being null and a
            // possible second call.
            if(callback != null) {
                callback.handleMessage(msg);
            }

            return;
        }
        catch(SecurityException e) {
            ErrorHandler.PrintError(e);
        }
        catch(Exception e) {
            ErrorHandler.PrintError(e);
        }

        // Reached only after an exception; the callback receives null rather than a Message.
        if(callback != null) {
            callback.handleMessage(null);
        }
    }

    /**
     * Haversine great-circle distance: earthRadius is in miles and 1609 converts the result to
     * metres. Example: (0,0) to (1,0) gives dLat ≈ 0.017453 rad and c ≈ 0.017453, so 3958.75 ×
     * 0.017453 × 1609 ≈ 111,170 m; an exception returns 0.
     */
    public static float GetDistance(float latitude1, float longitude1, float latitude2, float longitude2) {
        try {
            double earthRadius = 3958.75;

            double dLat = Math.toRadians(latitude2 - latitude1);
            double dLng = Math.toRadians(longitude2 - longitude1);

            double sindLat = Math.sin(dLat / 2);
            double sindLng = Math.sin(dLng / 2);

            double a = Math.pow(sindLat, 2) + Math.pow(sindLng, 2)
                    * Math.cos(Math.toRadians(latitude1)) * Math.cos(Math.toRadians(latitude2));

            double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

            return (float) (earthRadius * c * 1609);
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
        return 0;
    }
}
