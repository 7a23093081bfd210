/* Stand-in for Google Play services (not on this machine): the last fix that LocationManager knows. */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.tasks.Task;

public final class FusedLocationProviderClient {
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<Location> getLastLocation() {
        return Task.forResult(FusedLocationProviderApi.lastKnown(context));
    }
}
