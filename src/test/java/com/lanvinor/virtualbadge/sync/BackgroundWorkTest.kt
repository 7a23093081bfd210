/*
 * Runs the app's WorkManager workers end to end against the test server: heartbeat,
 * form-submission sync and self-check-in sync, plus the geofence receiver that starts a heartbeat.
 * Each test gets a fresh WorkManagerImpl delegate in setUp and starts with a signed-in user and a
 * badge. It then enqueues or triggers unique work and polls with awaitWork until that work reaches
 * a finished state. Finally it checks what the server's store received and what the session and
 * repositories kept. tearDown removes the delegate, so every test works on its own instance.
 */
package com.lanvinor.virtualbadge.sync

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.PendingIntent
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import app.badge.support.ImageUtils
import com.getbase.floatingactionbutton.FloatingActionButton
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.lanvinor.virtualbadge.GeofenceBroadcastReceiver
import com.lanvinor.virtualbadge.R
import com.lanvinor.virtualbadge.data.Announcement
import com.lanvinor.virtualbadge.data.CurrentUser
import com.lanvinor.virtualbadge.data.FormSubmission
import com.lanvinor.virtualbadge.data.SelfCheckin
import com.lanvinor.virtualbadge.data.repositories.AnnouncementRepository
import com.lanvinor.virtualbadge.data.repositories.FormSubmissionRepository
import com.lanvinor.virtualbadge.data.repositories.SelfCheckinRepository
import com.lanvinor.virtualbadge.ui.home.HomeActivity
import java.net.URL
import org.joda.time.DateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.str
import testing.AppTest

@RunWith(RobolectricTestRunner::class)
class BackgroundWorkTest : AppTest() {
    private lateinit var workManager: WorkManager

    /** WorkManager's own test set-up: a fresh instance with an in-memory database for each test. */
    @Before
    fun setUp() {
        val configuration = Configuration.Builder().build()
        // setDelegate makes WorkManager.getInstance on the next line return this instance instead
        // of the app's default one.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, configuration, WorkManagerTaskExecutor(configuration.taskExecutor), true))
        workManager = WorkManager.getInstance(app)
        // Every test starts with a token and a current badge; heartbeatWithoutATokenEndsAtOnce
        // undoes this with signOut.
        session.currentUser = CurrentUser("u-ann", "token-ann", "Ann", "Lee", "ann@example.com", "5550100", 1)
        session.currentBadgeId = "b-ann"
    }

    @After
    fun tearDown() {
        WorkManagerImpl.setDelegate(null)
    }

    /** Runs the main looper until the work is finished, doing the device's part each time round. */
    private fun awaitWork(uniqueName: String, device: () -> Unit = {}): WorkInfo {
        // At most 200 rounds with a 50 ms sleep each, so work that never finishes fails the test
        // after roughly ten seconds plus looping time.
        repeat(200) {
            // The device callback runs before each idle, so a simulated GPS fix, for example,
            // keeps arriving while the worker waits for one.
            device()
            shadowOf(Looper.getMainLooper()).idle()
            // Returns the first WorkInfo that is succeeded, failed or cancelled; work still
            // enqueued or running keeps the loop going.
            workManager.getWorkInfosForUniqueWork(uniqueName).get().firstOrNull { it.state.isFinished }?.let { return it }
            Thread.sleep(50)
        }
        fail("$uniqueName did not finish")
        // fail has already thrown; this line only gives the function an ending that needs no
        // return value.
        throw AssertionError()
    }

    private fun run(uniqueName: String, worker: Class<out androidx.work.ListenableWorker>): WorkInfo {
        // REPLACE cancels any earlier work under the same unique name, so the wait below follows
        // this request only.
        workManager.enqueueUniqueWork(uniqueName, androidx.work.ExistingWorkPolicy.REPLACE, OneTimeWorkRequest.Builder(worker).build())
        return awaitWork(uniqueName)
    }

    @Test
    fun heartbeatFromHomePostsSyncsAndShowsGreen() {
        val announcements = AnnouncementRepository.getInstance(app)
        val briefing = Announcement.fromPushData("an-briefing", "Safety briefing", "The monthly safety briefing…", "All site workers", "Harbor Works", DateTime())
        announcements.saveAnnouncement(briefing)
        announcements.updateAnnouncementRead(briefing, DateTime())

        // Setting up HomeActivity is what schedules both the repeating heartbeat and a one-off
        // "VB/Heartbeat"; the test enqueues neither itself.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        assertEquals(1, workManager.getWorkInfosForUniqueWork("VB/RepeatingHeartbeat").get().size)
        assertEquals(WorkInfo.State.SUCCEEDED, awaitWork("VB/Heartbeat").state)

        // No location permission or geofence is set up here, so the heartbeat is posted without a
        // latitude.
        assertEquals(null, server.store.heartbeats.single().str("latitude"))
        // The session keeps the hash of the bootstrap data the server returns for this badge,
        // computed the same way as the store's own hash.
        assertEquals(server.store.hash(server.store.bootstrapData("b-ann", server.baseUrl)), session.heartbeatHash)
        assertEquals("heartbeat_status_green", session.lastStatus)
        // lastSyncedAt is in epoch milliseconds and must fall within the last minute.
        assertTrue(session.lastSyncedAt > DateTime.now().minusMinutes(1).millis)
        // A successful heartbeat goes on to start the form and self-check-in sync works, each
        // under its own unique name.
        assertEquals(WorkInfo.State.SUCCEEDED, awaitWork("VB/FormSync").state)
        assertEquals(WorkInfo.State.SUCCEEDED, awaitWork("VB/SelfCheckinSync").state)
        // the heartbeat sends the read announcements without waiting for the answer
        settleUntil { server.store.announcements.single().str("read_at") != null }
        assertNotNull(server.store.announcements.single().str("read_at"))
        // Idling once more lets the stored heartbeat status reach HomeActivity, so its network
        // status button shows green.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getColor(R.color.indicatorGreen), home.findViewById<FloatingActionButton>(R.id.home_fab_network_status).colorNormal)
    }

    @Test
    fun heartbeatSendsTheLocationOnlyInsideAGeofenceWithTrackingAccepted() {
        // Sets up every condition from the test name: fine location granted, tracking accepted for
        // this badge, and the session marked as inside a site geofence.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        session.setAcceptedTrackingPermissionKeyValue("b-ann", true)
        session.inGeofence = "SiteId-s-gate"
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 45.5017; longitude = -73.5673; time = System.currentTimeMillis() }

        workManager.enqueueUniqueWork("VB/Heartbeat", androidx.work.ExistingWorkPolicy.REPLACE, OneTimeWorkRequest.Builder(HeartbeatWorker::class.java).build())
        // The fix is simulated again on every polling round, so it reaches the worker whenever the
        // worker starts listening.
        awaitWork("VB/Heartbeat") { locations.simulateLocation(fix) }

        // The fix's latitude reaches the server as the string "45.5017".
        assertEquals("45.5017", server.store.heartbeats.single().str("latitude"))
    }

    @Test
    fun heartbeatWithoutATokenEndsAtOnce() {
        // Signing out removes the token, so the heartbeat succeeds without posting anything and
        // without enqueuing form sync.
        session.signOut()

        assertEquals(WorkInfo.State.SUCCEEDED, run("VB/Heartbeat", HeartbeatWorker::class.java).state)
        assertTrue(server.store.heartbeats.isEmpty())
        assertTrue(workManager.getWorkInfosForUniqueWork("VB/FormSync").get().isEmpty())
    }

    @Test
    fun heartbeatStatusStoredForEachRunTurnsRedAfterThreeFailedRuns() {
        val statuses = mutableListOf<String>()
        // The first run reaches the server and records green; after server.stop every later run
        // fails.
        assertEquals(WorkInfo.State.SUCCEEDED, run("VB/Heartbeat", HeartbeatWorker::class.java).state)
        statuses += session.lastStatus
        server.stop()
        for (attempt in 1..3) {
            assertEquals(WorkInfo.State.FAILED, run("VB/Heartbeat-$attempt", HeartbeatWorker::class.java).state)
            statuses += session.lastStatus
        }

        // Worked sequence: one success gives green, the first and second failures give yellow, and
        // the third failure in a row gives red.
        assertEquals(listOf("heartbeat_status_green", "heartbeat_status_yellow", "heartbeat_status_yellow", "heartbeat_status_red"), statuses)
        // The status is also sent as a "heartbeat" broadcast, and the latest one carries red in
        // its status extra.
        val lastBroadcast = shadowOf(app).broadcastIntents.last { it.action == "heartbeat" }
        assertEquals("heartbeat_status_red", lastBroadcast.getStringExtra("com.lanvinor.virtualbadge.extras.heartbeat.status"))
    }

    /**
     * Every check-in started two hours ago; a checked-out one ended an hour ago, while an open one
     * has a null checkout time.
     */
    private fun checkin(id: String, checkedOut: Boolean) = SelfCheckin(id, "b-ann", "s-gate", "Main gate", false,
            DateTime().minusHours(2), if (checkedOut) DateTime().minusHours(1) else null, 45.5, -73.6)

    @Test
    fun selfCheckinSyncPostsThePendingOnesAndDropsTheFinished() {
        val checkins = SelfCheckinRepository.getInstance(app)
        checkins.saveSelfCheckin(checkin("c-in", false), "b-ann")
        checkins.saveSelfCheckin(checkin("c-out", true), "b-ann")

        assertEquals(WorkInfo.State.SUCCEEDED, run("VB/SelfCheckinSync", SelfCheckinSyncWorker::class.java).state)

        // Open and finished check-ins alike are posted.
        assertEquals(setOf("c-in", "c-out"), server.store.selfCheckins.keys)
        assertNotNull(server.store.selfCheckins["c-out"]!!.str("checked_out_at"))
        assertTrue(checkins.getPendingSelfCheckins().blockingFirst().isEmpty())
        // After the post, neither stays pending; the open check-in is still stored locally while
        // the finished one is deleted.
        assertNotNull(checkins.getSelfCheckin("c-in", "b-ann"))
        assertNull(checkins.getSelfCheckin("c-out", "b-ann"))
    }

    private fun submission(): FormSubmission {
        // Writes real image bytes, fetched from the server's organization logo, into the file the
        // repository expects for image id "img-1", creating its folder first.
        ImageUtils.formSubmissionImageFile(app, "img-1").apply {
            parentFile!!.mkdirs()
            writeBytes(URL(server.baseUrl + "organizations/org-harbor/logo").readBytes())
        }
        // One text answer plus one image answer pointing at "img-1", so the sync has to send both
        // the submission and that image.
        return FormSubmission("sub-1", "f-safety", "b-ann", null).apply {
            addValueAnswer("q-notes", "All clear")
            addImagesAnswer("q-photo", listOf("img-1"))
        }
    }

    @Test
    fun formSubmissionSyncUploadsTheSubmissionThenItsImages() {
        val submissions = FormSubmissionRepository.getInstance(app)
        submissions.saveFormSubmission(submission())

        assertEquals(WorkInfo.State.SUCCEEDED, run("VB/FormSync", FormSubmissionSyncWorker::class.java).state)

        assertEquals("All clear", server.store.formSubmissions["sub-1"]!!.getAsJsonArray("answers")
                .map { it.asJsonObject }.single { it.str("question_id") == "q-notes" }.str("value"))
        assertTrue(server.store.answerImages["img-1"]!!.isNotEmpty())
        assertTrue(submissions.pendingFormSubmissions.blockingFirst().isEmpty())
        assertTrue(submissions.pendingAnswerImages.blockingFirst().isEmpty())
        // Once uploaded, the local image file is deleted.
        assertFalse(ImageUtils.formSubmissionImageFile(app, "img-1").exists())
    }

    @Test
    fun failedUploadsStayPending() {
        val submissions = FormSubmissionRepository.getInstance(app)
        submissions.saveFormSubmission(submission())
        SelfCheckinRepository.getInstance(app).saveSelfCheckin(checkin("c-in", false), "b-ann")
        // With the server stopped neither sync can post, and the states of both works are left
        // unchecked.
        server.stop()

        run("VB/FormSync", FormSubmissionSyncWorker::class.java)
        run("VB/SelfCheckinSync", SelfCheckinSyncWorker::class.java)

        assertEquals(listOf("sub-1"), submissions.pendingFormSubmissions.blockingFirst().map { it.id })
        assertEquals(1, submissions.pendingAnswerImages.blockingFirst().size)
        // Nothing is dropped: the submission, its image record and file, and the open check-in all
        // remain for a later run.
        assertTrue(ImageUtils.formSubmissionImageFile(app, "img-1").exists())
        assertEquals(listOf("c-in"), SelfCheckinRepository.getInstance(app).getPendingSelfCheckins().blockingFirst().map { it.id })
    }

    @Test
    fun geofenceTransitionsSetTheSiteAndStartAHeartbeat() {
        val fence = Geofence.Builder().setRequestId("SiteId-s-gate").setCircularRegion(45.5017, -73.5673, 150f)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).build()
        // FLAG_MUTABLE lets the geofencing client add the transition extras to this intent when it
        // fires.
        val receiver = PendingIntent.getBroadcast(app, 0, Intent(app, GeofenceBroadcastReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
        LocationServices.getGeofencingClient(app).addGeofences(GeofencingRequest.Builder().addGeofences(listOf(fence)).build(), receiver)

        // Fires an enter transition for the fence's request id; idling the main looper then lets
        // GeofenceBroadcastReceiver handle it.
        GeofencingClient.transition(app, "SiteId-s-gate", Geofence.GEOFENCE_TRANSITION_ENTER)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("SiteId-s-gate", session.inGeofence)
        // Entering a fence also starts one heartbeat run.
        assertEquals(WorkInfo.State.SUCCEEDED, awaitWork("VB/Heartbeat").state)
        assertEquals(1, server.store.heartbeats.size)

        GeofencingClient.transition(app, "SiteId-s-gate", Geofence.GEOFENCE_TRANSITION_EXIT)
        shadowOf(Looper.getMainLooper()).idle()
        // An exit leaves an empty string in inGeofence rather than null.
        assertEquals("", session.inGeofence)
    }
}
