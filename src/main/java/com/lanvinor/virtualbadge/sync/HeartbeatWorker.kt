/*
 * Runs one heartbeat for the current badge as a WorkManager job and then queues the next one.
 * startWork hands WorkManager a future that stays open while initAndRun and fetchLocation run,
 * and, when location tracking is allowed, the Google location callbacks, until sendHeartbeat
 * settles it through the stored completer. A successful heartbeat compares the server hash with
 * the stored bootstrap hash to decide on a bootstrap reload, queues form and self-checkin sync
 * work, pushes announcement read flags and records the sync time. Each outcome updates the shared
 * failure count behind the green, yellow or red status, which is saved and broadcast, and is
 * followed by a new heartbeat request five minutes out.
 */
package com.lanvinor.virtualbadge.sync

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.TrafficStats
import android.os.Bundle
import android.util.Log
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import androidx.core.content.ContextCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.lanvinor.virtualbadge.data.SessionManager
import com.lanvinor.virtualbadge.data.SharedPrefsSessionManager
import com.lanvinor.virtualbadge.data.repositories.AnnouncementRepository
import com.lanvinor.virtualbadge.data.repositories.BootstrapRepository
import app.heartbeat.HeartbeatApi
import app.announcements.AnnouncementApi
import app.network.ApiClient
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.common.util.concurrent.ListenableFuture
import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.joda.time.DateTime
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * The worker is also its own location listener and connection callback, so the location steps of a
 * run come back into this same instance.
 */
class HeartbeatWorker(appContext: Context, workerParams: WorkerParameters) :
        ListenableWorker(appContext, workerParams),
        LocationListener,
        GoogleApiClient.ConnectionCallbacks {
    private lateinit var sessionManager: SessionManager
    private lateinit var heartbeatApi: HeartbeatApi
    private lateinit var announcementApi: AnnouncementApi
    private lateinit var connectivityManager: ConnectivityManager
    /**
     * Set in startWork before the run starts; the paths that end a run call set on it, and until
     * one does WorkManager keeps waiting on the future.
     */
    private var completer: Completer<Result>? = null
    /**
     * Hash from the latest successful heartbeat, compared with the hash saved in the session
     * manager to decide whether bootstrap data must be reloaded.
     */
    private var lastHash: String? = null
    private var lastSyncedAt: DateTime? = null
    /**
     * Set true when a bootstrap load starts and cleared only when it succeeds; while true, the
     * status is red.
     */
    private var bootstrapPending: Boolean = false
    private var googleApiClient: GoogleApiClient? = null
    private var locationRequest: LocationRequest? = null
    /**
     * Single fix from onLocationChanged, read and then cleared by sendHeartbeat so a later
     * heartbeat in this instance doesn't reuse it.
     */
    private var lastLocation: Location? = null
    private var badgeId: String? = null
    // Tag applied to the network traffic of the threads running the heartbeat
    private var trafficStatsTag: Int = 10333

    /**
     * Runs on an IO coroutine and blocks on the network call. The stop checks sit before each long
     * step, so a stopped worker ends with success instead of doing more work.
     */
    private fun sendHeartbeat() {
        if (isStopped) {
            log("HeartbeatWorker Stopped")
            completer?.set(Result.success())
            return
        }

        var longitude: Double? = null
        var latitude: Double? = null

        // Coordinates are sent only while the session records a geofence; otherwise both stay null
        // even if a fix was taken.
        if (sessionManager.inGeofence.isNotBlank()) {
            log("In Geofence!")
            longitude = lastLocation?.longitude
            latitude = lastLocation?.latitude
            lastLocation = null
            log(longitude.toString())
            log(latitude.toString())
        }

        // An IOException counts as a failure just like a non-success response, and both end the
        // run through onHeartbeatFailed.
        val response = try {
            heartbeatApi.heartbeat(badgeId!!, longitude, latitude).execute()
        } catch (e: IOException) {
            onHeartbeatFailed()
            broadcastStatus()
            return
        }
        val body = response.body()
        if (response.isSuccessful && body != null) {
            log("Heartbeat success")
            // A success resets the shared count, so the status returns to green unless a bootstrap
            // is still pending.
            failureCount = 0
            lastHash = body.hash
            val lastBootstrapHash = sessionManager.heartbeatHash

            log("lastHash:          $lastHash")
            log("lastBootstrapHash: $lastBootstrapHash")

            if (isStopped) {
                log("HeartbeatWorker Stopped")
                completer?.set(Result.success())
                return
            }

            // Example: a stored hash "a" with the server returning "b" triggers a reload; a null
            // stored hash always reloads.
            if (lastBootstrapHash == null || lastBootstrapHash != lastHash) {
                log("Bootstrap requires update")

                bootstrapPending = true
                val result =
                        BootstrapRepository.getInstance(applicationContext)
                                .loadBootstrapSync(badgeId!!)
                // loadBootstrapSync reports whether it succeeded; on failure bootstrapPending
                // stays true, so getHeartbeatStatus reports red even though failureCount is only
                // 1.
                if (result) {
                    bootstrapPending = false
                    log("Bootstrap success")
                } else {
                    failureCount++
                    log("Bootstrap failed")
                }
            }

            if (isStopped) {
                log("HeartbeatWorker Stopped")
                completer?.set(Result.success())
                return
            }

            // KEEP leaves an already queued or running form sync in place, so repeated heartbeats
            // don't stack duplicate sync jobs; the self-checkin sync below works the same way.
            val formSubmissionSyncWorker =
                    OneTimeWorkRequest.Builder(FormSubmissionSyncWorker::class.java)
                            .addTag("VB/FormSync")
                            .build()
            WorkManager.getInstance(applicationContext)
                    .enqueueUniqueWork(
                            "VB/FormSync",
                            ExistingWorkPolicy.KEEP,
                            formSubmissionSyncWorker
                    )

            val selfCheckinSyncWorker =
                    OneTimeWorkRequest.Builder(SelfCheckinSyncWorker::class.java)
                            .addTag("VB/SelfCheckinSync")
                            .build()
            WorkManager.getInstance(applicationContext)
                    .enqueueUniqueWork(
                            "VB/SelfCheckinSync",
                            ExistingWorkPolicy.KEEP,
                            selfCheckinSyncWorker
                    )

            syncAnnouncements()

            // Kept both in the field for the broadcast and in the session manager, where
            // initAndRun of the next worker instance reads it back.
            lastSyncedAt = DateTime()
            sessionManager.lastSyncedAt = lastSyncedAt!!.millis
            sessionManager.lastStatus = getHeartbeatStatus()

            log("Status: ${getHeartbeatStatus()}")

            // The run completes before broadcasting; broadcastStatus also queues the next
            // heartbeat.
            completer?.set(Result.success())
            broadcastStatus()
        } else {
            onHeartbeatFailed()
            broadcastStatus()
        }
    }

    /**
     * Queues the next attempt, ends the run as a failure and raises the shared count; the status
     * is read after the increment, so the saved status includes this failure. Example: going from
     * 2 to 3 failures turns yellow into red.
     */
    private fun onHeartbeatFailed() {
        scheduleHeartbeat()

        completer?.set(Result.failure())
        failureCount++
        sessionManager.lastStatus = getHeartbeatStatus()
        log("Heartbeat failed")
    }

    /**
     * Logs under the tag of whichever schedule started this worker, so repeating and one-off runs
     * can be told apart in logcat.
     */
    private fun log(string: String) {
        if (tags.contains("VB/RepeatingHeartbeat")) {
            Log.d("VB/RepeatingHeartbeat", string)
        } else {
            Log.d("VB/Heartbeat", string)
        }
    }

    /**
     * Clears queued work tagged VB/Heartbeat before adding one with the getIntervalMillis delay,
     * so earlier requests don't pile up. It is skipped once stopped, so a stopped worker doesn't
     * requeue itself.
     */
    private fun scheduleHeartbeat() {
        if (isStopped) {
            return
        }

        WorkManager.getInstance(applicationContext).cancelAllWorkByTag("VB/Heartbeat")
        val work =
                OneTimeWorkRequest.Builder(HeartbeatWorker::class.java)
                        .addTag("VB/Heartbeat")
                        .setInitialDelay(getIntervalMillis(), TimeUnit.MILLISECONDS)
                        .build()
        WorkManager.getInstance(applicationContext).enqueue(work)
    }

    /**
     * Passes this worker as listener; with setNumUpdates(1) on the request a single fix is asked
     * for, delivered to onLocationChanged. Both !! rely on startWork having built the client and
     * the request.
     */
    private fun requestLocationUpdates() {
        LocationServices.FusedLocationApi.requestLocationUpdates(
                googleApiClient!!,
                locationRequest!!,
                this
        )
    }

    /**
     * Takes only the first emission of the unsynced list, then calls markAsRead for each
     * announcement; the local flag is set only when the response is successful and its body
     * reports success. Errors are only printed and don't change the worker's result.
     */
    private fun syncAnnouncements() {
        val announcementRepository = AnnouncementRepository.getInstance(applicationContext)

        val readSyncs =
                announcementRepository
                        .getUnsyncedReadAnnouncements()
                        .firstOrError()
                        .toObservable()
                        .flatMap { Observable.fromIterable(it) }
                        .flatMapSingle { announcement ->
                            announcementApi.markAsRead(announcement.id).map { response ->
                                if (response.isSuccessful && response.body()?.success == true) {
                                    announcementRepository.updateAnnouncementReadSynced(announcement.id)
                                }
                            }
                        }

        readSyncs.subscribeBy(
                onError = { it.printStackTrace() },
                onComplete = { log("Synced announcements") }
        )
    }

    /**
     * The broadcast with action "heartbeat" carries the status string and the last sync millis;
     * that extra is left out while lastSyncedAt is null.
     */
    private fun broadcastStatus() {
        val intent = Intent("heartbeat")
        intent.putExtra("com.lanvinor.virtualbadge.extras.heartbeat.status", getHeartbeatStatus())
        lastSyncedAt?.run { intent.putExtra("com.lanvinor.virtualbadge.extras.heartbeat.last_synced_at", millis) }
        applicationContext.sendBroadcast(intent)

        // schedule a new heartbeat
        scheduleHeartbeat()
    }

    /**
     * acceptedTrackingPermission is looked up by badge id and compared to true, so a missing entry
     * means no tracking. With consent and GPS on, connect() passes control to onConnected;
     * otherwise the heartbeat goes out at once without location.
     */
    private fun fetchLocation() {
        if (isStopped) {
            log("HeartbeatWorker Stopped")
            completer?.set(Result.success())
            return
        }

        val locationMngr =
                applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (sessionManager.acceptedTrackingPermission.get(badgeId) == true &&
                        locationMngr.isProviderEnabled(LocationManager.GPS_PROVIDER)
        ) {
            log("Getting Location!")
            googleApiClient!!.connect()
        } else {
            sendHeartbeat()
        }
    }

    /**
     * Runs on the lazy IO coroutine from startWork. A missing or blank token, or a stop, ends the
     * run as success without scheduling anything.
     */
    fun initAndRun() {
        log("HeartbeatWorker created")

        sessionManager = SharedPrefsSessionManager(applicationContext)
        val authToken = sessionManager.authenticationToken

        if (authToken.isNullOrBlank() || isStopped) {
            log("HeartbeatWorker Stopped")
            completer?.set(Result.success())
            return
        }

        // A run started by the repeating schedule drops queued one-off heartbeats, so the two
        // don't both fire.
        if (tags.contains("VB/RepeatingHeartbeat")) {
            WorkManager.getInstance(applicationContext).cancelAllWorkByTag("VB/Heartbeat")
        }

        val apiClient = ApiClient.getClient(sessionManager.authenticationToken!!)
        heartbeatApi = apiClient.create(HeartbeatApi::class.java)
        announcementApi = apiClient.create(AnnouncementApi::class.java)

        connectivityManager =
                applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as
                        ConnectivityManager
        lastSyncedAt = DateTime(sessionManager.lastSyncedAt)
        badgeId = sessionManager.currentBadgeId

        // Without a badge there is nothing to report; REPLACE keeps a single retry queued under
        // the unique name, one interval out.
        if (badgeId == null) {
            completer?.set(Result.success())
            log("Not performing heartbeat, no current badge id")

            val work =
                    OneTimeWorkRequest.Builder(HeartbeatWorker::class.java)
                            .addTag("VB/Heartbeat")
                            .setInitialDelay(getIntervalMillis(), TimeUnit.MILLISECONDS)
                            .build()
            WorkManager.getInstance(applicationContext)
                    .enqueueUniqueWork("VB/Heartbeat", ExistingWorkPolicy.REPLACE, work)
            return
        }

        fetchLocation()
    }

    /**
     * Order matters: a pending bootstrap wins over the count. Example: 0 failures gives green, 1
     * or 2 gives yellow, 3 or more gives red.
     */
    fun getHeartbeatStatus(): String =
            when {
                bootstrapPending -> "heartbeat_status_red"
                failureCount >= 3 -> "heartbeat_status_red"
                failureCount == 0 -> "heartbeat_status_green"
                else -> "heartbeat_status_yellow"
            }

    /**
     * The callback arrives outside the worker's coroutine, so the heartbeat is relaunched on IO,
     * and the traffic tag, which is per thread, is set again there. The client is disconnected
     * once the fix is in hand.
     */
    override fun onLocationChanged(location: Location) {
        log("Location: ${location.longitude}, ${location.latitude}!")
        lastLocation = location
        googleApiClient?.disconnect()
        CoroutineScope(Dispatchers.IO).launch {
            TrafficStats.setThreadStatsTag(trafficStatsTag)
            sendHeartbeat()
        }
    }

    override fun onConnected(bundle: Bundle?) {
        if (ContextCompat.checkSelfPermission(
                        applicationContext,
                        Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Without fine location permission no update is requested, so the heartbeat goes out
            // without coordinates.
            googleApiClient?.disconnect()
            CoroutineScope(Dispatchers.IO).launch { TrafficStats.setThreadStatsTag(trafficStatsTag); sendHeartbeat() }
            return
        }

        // With permission granted, the heartbeat waits for onLocationChanged.
        requestLocationUpdates()
    }

    override fun onConnectionSuspended(cause: Int) {}

    /**
     * Only releases the location connection; the stop checks inside the run settle the future.
     */
    override fun onStopped() {
        googleApiClient?.disconnect()
    }

    override fun startWork(): ListenableFuture<Result> {
        // The client is built once per instance and registers this worker for connection
        // callbacks.
        if (googleApiClient == null) {
            googleApiClient =
                    GoogleApiClient.Builder(applicationContext)
                            .addConnectionCallbacks(this)
                            .addApi(LocationServices.API)
                            .build()
        }

        // Asks for one high-accuracy fix, with both interval bounds at 10 seconds.
        locationRequest =
                LocationRequest().apply {
                    setNumUpdates(1)
                    interval = 10000L
                    fastestInterval = 10000L
                    priority = LocationRequest.PRIORITY_HIGH_ACCURACY
                }

        // LAZY, so the run can't reach the completer before the getFuture block below has stored
        // it.
        val run = CoroutineScope(Dispatchers.IO).launch(start = CoroutineStart.LAZY) {
            TrafficStats.setThreadStatsTag(trafficStatsTag)
            initAndRun()
        }

        // The future is returned at once and the run ends only when a later path calls
        // completer.set, so every exit path must set a result. The run starts once the completer
        // is stored.
        return CallbackToFutureAdapter.getFuture { completer ->
            this.completer = completer
            run.start()
            // The block's return value only labels the future for debugging; the real result comes
            // from completer.set.
            Result.success()
        }
    }

    companion object {
        // Kept across worker instances, so failures of successive runs add up.
        private var failureCount: Int = 0

        /**
         * Delay before each queued heartbeat, used by scheduleHeartbeat and by the no-badge path
         * in initAndRun.
         */
        fun getIntervalMillis(): Long = 10L * 30 * 1000 // 5 minutes
    }
}
