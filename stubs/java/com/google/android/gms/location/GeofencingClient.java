/*
 * Stand-in for Google Play services (not on this machine): geofences are recorded as added and
 * removed; transition() plays the device's part, sending the app's PendingIntent for a transition.
 * As Play services does, adding fails with GEOFENCE_NOT_AVAILABLE while the device's location is off.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.google.android.gms.common.api.ApiException;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GeofencingClient {
    static final Map<String, Geofence> registered = new LinkedHashMap<>();
    private static final Map<String, PendingIntent> intents = new LinkedHashMap<>();

    private final Context context;

    GeofencingClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        if (!context.getSystemService(LocationManager.class).isLocationEnabled()) {
            return Task.forException(new ApiException(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE));
        }
        for (Geofence geofence : request.getGeofences()) {
            registered.put(geofence.getRequestId(), geofence);
            intents.put(geofence.getRequestId(), pendingIntent);
        }
        return Task.forResult(null);
    }

    public Task<Void> removeGeofences(List<String> requestIds) {
        for (String id : requestIds) {
            registered.remove(id);
            intents.remove(id);
        }
        return Task.forResult(null);
    }

    /** The ids of the geofences now added. */
    public static List<String> registeredIds() {
        return new ArrayList<>(registered.keySet());
    }

    /** The device reports that it entered or left the geofence with this id. */
    public static void transition(Context context, String requestId, int transition) throws PendingIntent.CanceledException {
        PendingIntent pendingIntent = intents.get(requestId);
        if (pendingIntent == null) throw new IllegalStateException("No geofence " + requestId);
        pendingIntent.send(context, 0, new Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putExtra(GeofencingEvent.EXTRA_REQUEST_IDS, new String[]{requestId}));
    }
}
