package com.lanvinor.virtualbadge

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import com.lanvinor.virtualbadge.data.SharedPrefsSessionManager
import com.lanvinor.virtualbadge.sync.HeartbeatWorker

/**
 * Keeps session.inGeofence up to date from the site geofences' transitions: the ids of the sites
 * the device is inside, comma-separated, or "" when it is inside none. A heartbeat then reports the
 * change at once.
 */
class GeofenceBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val event = GeofencingEvent.fromIntent(intent)
        if (event.hasError()) return
        val session = SharedPrefsSessionManager(context)
        val inside = session.inGeofence.split(",").filter { it.isNotBlank() }.toMutableSet()
        val siteIds = event.triggeringGeofences.map { it.requestId }
        when (event.geofenceTransition) {
            Geofence.GEOFENCE_TRANSITION_ENTER -> inside.addAll(siteIds)
            Geofence.GEOFENCE_TRANSITION_EXIT -> inside.removeAll(siteIds)
            else -> return
        }
        session.inGeofence = inside.joinToString(",")
        val heartbeat = OneTimeWorkRequest.Builder(HeartbeatWorker::class.java).addTag("VB/Heartbeat").build()
        WorkManager.getInstance(context).enqueueUniqueWork("VB/Heartbeat", ExistingWorkPolicy.REPLACE, heartbeat)
    }
}
