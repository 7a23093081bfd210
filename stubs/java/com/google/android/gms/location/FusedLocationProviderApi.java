/*
 * Stand-in for Google Play services (not on this machine): fixes come from Android's own
 * LocationManager (GPS, else network), which a test feeds through Robolectric.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> active = new HashMap<>();

    static Location lastKnown(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
            }
        } catch (SecurityException e) {
            // Without location permission this stub gives null, while Play services throws
            // SecurityException.
            return null;
        }
        return best;
    }

    public Location getLastLocation(GoogleApiClient client) {
        return lastKnown(client.getContext());
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        String provider = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        removeLocationUpdates(client, listener);
        android.location.LocationListener forward = new android.location.LocationListener() {
            int remaining = request.getNumUpdates();

            @Override
            public void onLocationChanged(Location location) {
                if (--remaining <= 0) removeLocationUpdates(client, listener);
                listener.onLocationChanged(location);
            }
        };
        active.put(listener, forward);
        try {
            // Only the fastest interval reaches LocationManager; the request's interval and
            // priority are ignored, unlike Play services.
            manager.requestLocationUpdates(provider, request.getFastestInterval(), 0f, forward, Looper.getMainLooper());
        } catch (SecurityException e) {
            // A missing permission drops the request silently here; Play services throws
            // SecurityException.
            active.remove(listener);
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forward = active.remove(listener);
        if (forward != null) {
            ((LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(forward);
        }
    }
}
