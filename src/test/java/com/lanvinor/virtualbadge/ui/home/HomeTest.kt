/*
 * Drives HomeActivity under Robolectric against the test server's in-memory store. It checks
 * routing by sign-in and badge state, the action menu, status broadcasts, badge loading and
 * display, biometrics, payment, self check-in and check-out, and the geofence tracking-consent
 * flow. Helpers seed the session, build and settle the activity, and read what the user sees.
 * Tests then change store objects and push a badge-status broadcast so Home reloads. signIn must
 * run before home(), because the activity reads the session while it is set up.
 */
package com.lanvinor.virtualbadge.ui.home

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.getbase.floatingactionbutton.FloatingActionButton
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.LocationServices
import com.lanvinor.virtualbadge.R
import com.lanvinor.virtualbadge.data.CurrentUser
import com.lanvinor.virtualbadge.data.repositories.FormRepository
import com.lanvinor.virtualbadge.data.repositories.SelfCheckinRepository
import com.lanvinor.virtualbadge.data.repositories.SiteRepository
import com.lanvinor.virtualbadge.data.repositories.dbhelpers.BaseDbHelper
import com.lanvinor.virtualbadge.ui.authentication.AuthenticationActivity
import com.lanvinor.virtualbadge.ui.authentication.BiometricsActivity
import com.lanvinor.virtualbadge.ui.badge.BadgeFragment
import com.lanvinor.virtualbadge.ui.badgeapplication.BadgeApplicationActivity
import com.lanvinor.virtualbadge.ui.changebadge.ChangeBadgeFragment
import com.lanvinor.virtualbadge.ui.usercredentials.UserCredentialActivity
import java.net.URL
import java.time.Duration
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import payment.PaymentFragment
import server.str
import testing.AppTest

@RunWith(RobolectricTestRunner::class)
class HomeTest : AppTest() {
    /**
     * Takes the store user whose lowercased first_name equals user and stores a CurrentUser for
     * that user in the session. A null badgeId leaves no badge chosen, so Home shows the picker.
     * It throws if no user matches, or if one of the copied fields is absent.
     */
    private fun signIn(badgeId: String? = "b-ann", badgeCount: Int = 1, user: String = "ann") {
        val u = server.store.users.first { it.str("first_name")!!.lowercase() == user }
        session.currentUser = CurrentUser(u.str("id")!!, u.str("token")!!, u.str("first_name")!!, u.str("last_name")!!,
                u.str("email")!!, u.str("phone")!!, badgeCount)
        session.currentBadgeId = badgeId
    }

    /**
     * setup() runs create, start and resume, and settle() then drains pending work so fragments
     * loaded after startup are in place before any assertion.
     */
    private fun home(): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java).setup().get().also { settle() }

    /**
     * Tests use the fragment in the content_home container to see which route Home took.
     */
    private fun HomeActivity.shown() = supportFragmentManager.findFragmentById(R.id.content_home)

    private fun HomeActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The FAB menu's items the user sees. */
    private fun HomeActivity.fabs(): List<String> {
        // A fully transparent menu counts as hidden, so the list is empty even when the child
        // buttons still report isShown.
        if (findViewById<View>(R.id.home_fab_menu).alpha == 0f) return emptyList()
        // Titles come back in this fixed order, so assertions compare ordered lists. The
        // network-status button is left out.
        return listOf(R.id.home_fab_forms, R.id.home_fab_assignments, R.id.home_fab_approve_badges,
                R.id.home_fab_self_checkin, R.id.home_fab_self_checkout)
                .map { findViewById<FloatingActionButton>(it) }.filter { it.isShown }.map { it.title }
    }

    /**
     * Presses the positive action of the newest dialog, and fails with a ClassCastException if
     * that dialog is not a MaterialDialog.
     */
    private fun confirm() = click((ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE))

    private fun alert() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Returns the store's own object, so addProperty on it changes what the server serves on the
     * next request.
     */
    private fun badge(id: String = "b-ann") = server.store.badge(id)

    /** The server changed the badge and pushed it: Home reloads it, as for a badge-status push. */
    private fun pushBadgeChange(id: String = "b-ann") {
        // Home's receiver reads the badge id from this extra. settle() lets the reload finish
        // before the caller asserts.
        app.sendBroadcast(Intent("badge_status_notification").putExtra("com.lanvinor.virtualbadge.extras.badge_id", id))
        settle()
    }

    @Test
    fun homeRoutesByUserAndBadgeAndItsMenuFollowsTheBadge() {
        val signedOut = home()
        assertEquals(AuthenticationActivity::class.java.name, shadowOf(signedOut).nextStartedActivity.component!!.className)

        signIn(badgeId = null, badgeCount = 0)
        assertEquals(BadgeApplicationActivity::class.java.name, shadowOf(home()).nextStartedActivity.component!!.className)

        signIn(badgeId = null)
        val picker = home()
        // Advances the main looper clock by one second so work posted with a delay runs before the
        // picker is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(picker.shown() is ChangeBadgeFragment)
        assertEquals(emptyList<String>(), picker.fabs())

        signIn()
        val ann = home()
        assertTrue(ann.shown() is BadgeFragment)
        assertEquals(listOf("Forms", "Assignments", "Check in"), ann.fabs())

        // Clears the first user's session before the second user signs in.
        session.signOut()
        signIn(badgeId = null, user = "bob")
        val bob = home()
        click(bob.row(R.id.change_badge_recycler, 0))
        assertEquals(listOf("Forms", "Approve badges", "Check in"), bob.fabs())
    }

    @Test
    fun statusBroadcastsComeOnlyFromTheAppAndMayLackTheirExtras() {
        signIn()
        val home = home()
        // Only the two status receivers are kept. The NOT_EXPORTED flag on both means broadcasts
        // from other apps are not delivered to them.
        val receivers = shadowOf(app).registeredReceivers.filter { it.intentFilter.hasAction("heartbeat") || it.intentFilter.hasAction("badge_status_notification") }
        assertEquals(2, receivers.size)
        assertTrue(receivers.all { it.flags and Context.RECEIVER_NOT_EXPORTED != 0 })

        val network = home.findViewById<FloatingActionButton>(R.id.home_fab_network_status)
        app.sendBroadcast(Intent("heartbeat").putExtra("com.lanvinor.virtualbadge.extras.heartbeat.status", "heartbeat_status_green"))
        settle()
        assertEquals(home.getColor(R.color.indicatorGreen), network.colorNormal)
        // A heartbeat without its status extra must turn the indicator red. A badge-status
        // broadcast without a badge id must leave Home on the badge screen.
        app.sendBroadcast(Intent("heartbeat"))
        app.sendBroadcast(Intent("badge_status_notification"))
        settle()

        assertEquals(home.getColor(R.color.indicatorRed), network.colorNormal)
        assertTrue(home.shown() is BadgeFragment)
    }

    @Test
    fun changeBadgeListsTheBadgesAndPickingOneLoadsItsBootstrap() {
        // Deep-copies the existing badge so the original store entry stays approved. The copy
        // becomes a second, pending badge, and badgeCount 2 matches the two badges.
        server.store.badges += badge().deepCopy().apply {
            addProperty("id", "b-ann-2")
            addProperty("status", "pending")
            addProperty("created_at", "2026-12-01T09:00:00.000Z")
        }
        signIn(badgeId = null, badgeCount = 2)
        val home = home()

        val overlays = (0..1).map { home.row(R.id.change_badge_recycler, it).findViewById<TextView>(R.id.text_image_overlay) }
        // The approved badge keeps its overlay text but hides it. The pending badge shows its
        // status together with the formatted created_at.
        assertEquals(listOf("Approved", "Pending since Dec 1, 2026"), overlays.map { it.text.toString() })
        assertEquals(listOf(false, true), overlays.map { it.isShown })
        click(home.row(R.id.change_badge_recycler, 0))

        assertEquals("b-ann", session.currentBadgeId)
        assertTrue(home.shown() is BadgeFragment)
        assertEquals("000101", home.text(R.id.text_number))
        // After a badge is picked, its forms and sites have been saved locally, and the
        // repositories read them back synchronously with blockingFirst.
        assertEquals(listOf("Daily safety check"), FormRepository.getInstance(app).getForms("b-ann").blockingFirst().map { it.name })
        assertEquals(listOf("Main gate", "Dock 4"), SiteRepository.getInstance(app).getSites("b-ann").blockingFirst().map { it.name })
    }

    @Test
    fun badgeListErrorShowsTheSnackbarAndRetryLoadsAgain() {
        val database = BaseDbHelper(app).writableDatabase
        // A cached badge row whose JSON is cut off, combined with a stopped server, makes both the
        // local read and the fetch fail, so the picker shows the error snackbar.
        database.execSQL("INSERT INTO badges (_id, badge_json) VALUES (?, ?)", arrayOf("b-old", "{"))
        server.stop()
        signIn(badgeId = null)
        val home = home()
        val snackbar = home.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        assertEquals("Error loading badges", snackbar.text.toString())

        // The bad row is removed and the server restarted before Retry is pressed, so the reload
        // succeeds and lists exactly one badge.
        database.execSQL("DELETE FROM badges WHERE _id = ?", arrayOf("b-old"))
        server.start()
        click(home.findViewById(com.google.android.material.R.id.snackbar_action))

        assertEquals("Site worker", home.row(R.id.change_badge_recycler, 0).findViewById<TextView>(R.id.text_name_row_1).text.toString())
        assertEquals(1, home.findViewById<RecyclerView>(R.id.change_badge_recycler).adapter!!.itemCount)
    }

    @Test
    fun badgeShowsItsHolderQrCodeCredentialsAndStatusOverlays() {
        // The organization logo's bytes serve as the badge photo, which gives the photo download a
        // decodable image.
        server.store.badgePhotos["b-ann"] = URL(server.baseUrl + "organizations/org-harbor/logo").readBytes()
        signIn(badgeId = null)
        val home = home()
        click(home.row(R.id.change_badge_recycler, 0))

        // Formats the expected expiry with Joda in the device's default time zone, so the expected
        // text does not depend on which zone the test machine uses.
        val expiry = DateTime("2030-01-01T00:00:00.000Z").toString("YMMMdd hh:mma")
        assertEquals(listOf("Ann", "Lee", "000101", "Site worker", "Harbor Works", expiry),
                listOf(R.id.text_user_first_name, R.id.text_user_last_name, R.id.text_number, R.id.text_badge_type_name,
                        R.id.text_organization_name, R.id.text_expires_at).map { home.text(it) })
        assertFalse(home.findViewById<View>(R.id.layout_status_overlay).isShown)
        val images = listOf(R.id.image_badge_photo, R.id.image_organization_logo, R.id.image_badge_type_logo, R.id.image_qr_code_photo)
        // Picasso hands its finished images over in batches, on the clock
        settleUntil({ settleWithClock(2) }) { images.all { home.findViewById<ImageView>(it).drawable is BitmapDrawable } }
        for (image in images) {
            // The resource entry name goes into the failure message so a failure shows which image
            // did not load.
            assertTrue(home.resources.getResourceEntryName(image), home.findViewById<ImageView>(image).drawable is BitmapDrawable)
        }
        click(home.findViewById(R.id.image_qr_code_photo))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // Dismisses the QR dialog so it does not block the credentials tap that follows.
        ShadowDialog.getLatestDialog().dismiss()
        click(home.findViewById(R.id.text_label_credentials))
        val credentials = shadowOf(home).nextStartedActivity
        assertEquals(UserCredentialActivity::class.java.name, credentials.component!!.className)
        assertEquals("b-ann", credentials.getStringExtra("badge_id"))

        val overlays = mapOf(
                "pending" to "Badge pending", "rejected" to "Badge rejected", "deactivated" to "Badge deactivated",
                "payment_required" to "Payment required")
        // Each status is pushed with a reject_reason present. That shows the reason and reapply
        // text are hidden for the other statuses because of the status itself, not because the
        // data is missing.
        for ((status, title) in overlays) {
            badge().addProperty("status", status)
            badge().addProperty("reject_reason", "Photo is blurred")
            pushBadgeChange()
            assertTrue(status, home.findViewById<View>(R.id.layout_status_overlay).isShown)
            assertEquals(title, home.text(R.id.badge_status_overlay_title))
            assertEquals(status == "rejected", home.findViewById<View>(R.id.badge_status_overlay_text_reject_reason).isShown)
            assertEquals(status == "rejected", home.findViewById<View>(R.id.badge_status_overlay_text_reapply_text).isShown)
        }
        // An approved badge whose expires_at is earlier than the current time still gets an
        // overlay, titled as expired.
        badge().addProperty("status", "approved")
        badge().addProperty("expires_at", "2026-01-01T00:00:00.000Z")
        pushBadgeChange()
        assertEquals("Badge expired", home.text(R.id.badge_status_overlay_title))
    }

    @Test
    fun biometricBadgeAsksFirstAndACancelClearsTheBadge() {
        // badgeType returns a pair whose second element is the type's JSON, and the test switches
        // biometrics on in it.
        server.store.badgeType("bt-worker")!!.second.addProperty("biometrics", true)
        signIn(badgeId = null)
        // The controller is kept so the lifecycle can be driven by hand around the biometric
        // result.
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = controller.get()
        settle()
        /** Picks the badge, leaves Home for the biometric screen and comes back with its answer. */
        fun pickAndAuthenticate(result: Int) {
            click(home.row(R.id.change_badge_recycler, 0))
            val request = shadowOf(home).nextStartedActivityForResult
            assertEquals(BiometricsActivity::class.java.name, request.intent.component!!.className)
            // An empty badge number shows the badge is not drawn until authentication answers.
            assertEquals("", home.text(R.id.text_number))
            // Stops Home, delivers the result, then restarts it, in the order the system uses when
            // an activity returns from another screen.
            controller.pause().stop()
            shadowOf(home).receiveResult(request.intent, result, null)
            controller.restart().start().resume()
            settle()
        }

        // A cancel clears the chosen badge and brings back the picker. The same picker then
        // accepts the badge once the answer is OK.
        pickAndAuthenticate(Activity.RESULT_CANCELED)
        assertNull(session.currentBadgeId)
        assertTrue(home.shown() is ChangeBadgeFragment)

        pickAndAuthenticate(Activity.RESULT_OK)
        assertEquals("000101", home.text(R.id.text_number))
    }

    @Test
    fun payNowShowsThePaymentStandInWhichAnswersUnpaid() {
        // Makes the badge a contractor badge that needs payment, and sets auto_checkin to false on
        // the contractor type.
        badge().addProperty("badge_type_id", "bt-contractor")
        badge().addProperty("status", "payment_required")
        server.store.badgeType("bt-contractor")!!.second.addProperty("auto_checkin", false)
        signIn(badgeId = null)
        val home = home()
        click(home.row(R.id.change_badge_recycler, 0))

        click(home.findViewById(R.id.pay_now_button))

        // Pay now replaces the content with the payment fragment. It reports unpaid and shows the
        // type's amount.
        val payment = home.shown() as PaymentFragment
        assertFalse(payment.isPaid)
        assertEquals("Payment is required for this badge: 25.00.\nCard payment is not available here, so the badge is not paid.",
                (payment.view as TextView).text.toString())
        // Going back pops the payment screen, and the badge is still unpaid, so the
        // payment-required overlay returns.
        home.onBackPressed()
        settle()
        assertEquals("Payment required", home.text(R.id.badge_status_overlay_title))
    }

    @Test
    fun selfCheckInSavesTheChosenSiteWithTheFix() {
        // Location permission and a GPS fix are in place before Home is built, so check-in can
        // read a last known location.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 45.509; longitude = -73.553; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        signIn(badgeId = null)
        val home = home()
        click(home.row(R.id.change_badge_recycler, 0))

        click(home.findViewById(R.id.home_fab_self_checkin))
        // The badge has two sites, and the second row is the one whose id the assertions expect.
        assertEquals(2, home.findViewById<RecyclerView>(R.id.site_select_recycler).adapter!!.itemCount)
        click(home.row(R.id.site_select_recycler, 1))
        confirm()

        val checkin = SelfCheckinRepository.getInstance(app).getCurrentSelfCheckin("b-ann")!!
        assertEquals("s-dock", checkin.siteId)
        // The check-in is saved locally as unsynced, with the fix's latitude.
        assertFalse(checkin.synced)
        assertEquals(45.509, checkin.checkinLatitude!!, 1e-6)
        assertEquals("You are checked into\n Dock 4", home.text(R.id.text_checked_in))
        assertEquals(listOf("Forms", "Assignments", "Check out"), home.fabs())
    }

    @Test
    fun selfCheckOutSavesTheTimeAndLocation() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        signIn(badgeId = null)
        val home = home()
        click(home.row(R.id.change_badge_recycler, 0))
        click(home.findViewById(R.id.home_fab_self_checkin))
        click(home.row(R.id.site_select_recycler, 0))
        confirm()
        // A second fix with other coordinates is set after check-in. The checkout longitude
        // matching it shows the location is read at checkout.
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 45.5017; longitude = -73.5673; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)

        click(home.findViewById(R.id.home_fab_self_checkout))
        confirm()

        // Checking out ends the current check-in, but the record stays pending sync with its
        // checkout time and location.
        assertNull(SelfCheckinRepository.getInstance(app).getCurrentSelfCheckin("b-ann"))
        val checkin = SelfCheckinRepository.getInstance(app).getPendingSelfCheckins().blockingFirst().single()
        assertNotNull(checkin.checkedOutAt)
        assertEquals(-73.5673, checkin.checkoutLongitude!!, 1e-6)
        assertEquals(listOf("Forms", "Assignments", "Check in"), home.fabs())
    }

    /** The user's answer to the system's permission dialog, handed back as the system does. */
    private fun HomeActivity.answerPermissions(result: Int) {
        // Rebuilds the result Intent that Activity expects, giving the same result to every
        // permission that was asked. It then calls the private dispatch method by reflection with
        // the original request code, so Home's permission callback runs. Callers must also grant
        // or leave denied the permissions in the shadow application, so that permission checks
        // agree with the answer.
        val asked = shadowOf(this).lastRequestedPermission
        val answer = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(asked.requestedPermissions.size) { result })
        Activity::class.java.getDeclaredMethod("dispatchRequestPermissionsResult", Int::class.java, Intent::class.java)
                .apply { isAccessible = true }.invoke(this, asked.requestCode, answer)
        settle()
    }

    /** Ann's badge becomes a Contractor badge, which checks in by geofence at the Main gate. */
    private fun autoCheckinBadge(): HomeActivity {
        // Makes the badge a contractor badge and turns on auto check-in at the gate site.
        badge().addProperty("badge_type_id", "bt-contractor")
        server.store.sites.first { it.str("id") == "s-gate" }.addProperty("auto_check_in", true)
        // A stale geofence id is seeded so later tests can see it replaced in the session list.
        session.geofenceList = arrayListOf("SiteId-s-old")
        signIn(badgeId = null)
        val home = home()
        click(home.row(R.id.change_badge_recycler, 0))
        // Picking the badge must stop at the location-tracking consent alert, and callers continue
        // from that alert.
        assertEquals("Location tracking", alert().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        return home
    }

    @Test
    fun trackingConsentRegistersTheGeofencesOfTheBadgesSites() {
        val home = autoCheckinBadge()
        click(alert().getButton(AlertDialog.BUTTON_POSITIVE))

        // Consent asks for fine and background location together, in this order.
        assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION), shadowOf(home).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION)
        home.answerPermissions(PackageManager.PERMISSION_GRANTED)

        // Only the gate site's geofence is registered, and the session list drops the stale id.
        assertEquals(listOf("SiteId-s-gate"), GeofencingClient.registeredIds())
        assertEquals(listOf("SiteId-s-gate"), session.geofenceList)
        assertEquals(true, session.acceptedTrackingPermission["b-ann"])
        // the device reports entering the site through the app's own PendingIntent
        GeofencingClient.transition(app, "SiteId-s-gate", Geofence.GEOFENCE_TRANSITION_ENTER)
        settle()
        // The enter transition records the gate site as the geofence the user is in.
        assertEquals("SiteId-s-gate", session.inGeofence)
    }

    @Test
    fun geofencesRefusedWhileLocationIsOffAreAddedWhenTheUserRetries() {
        // Starts with no registered geofences, so the empty list after the refusal shows that
        // nothing was added.
        LocationServices.getGeofencingClient(app).removeGeofences(GeofencingClient.registeredIds())
        val location = shadowOf(app.getSystemService(LocationManager::class.java))
        // With location off, adding geofences fails and Home shows the settings error. The
        // positive button retries once location is back on.
        location.setLocationEnabled(false)
        val home = autoCheckinBadge()
        click(alert().getButton(AlertDialog.BUTTON_POSITIVE))
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION)
        home.answerPermissions(PackageManager.PERMISSION_GRANTED)
        assertEquals("Location Settings Error", alert().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertEquals(emptyList<String>(), GeofencingClient.registeredIds())

        location.setLocationEnabled(true)
        click(alert().getButton(AlertDialog.BUTTON_POSITIVE))

        assertEquals(listOf("SiteId-s-gate"), GeofencingClient.registeredIds())
        assertEquals(listOf("SiteId-s-gate"), session.geofenceList)
    }

    @Test
    fun anUnreadableSiteLeavesHomeOnTheBadge() {
        val home = autoCheckinBadge()
        // An unparseable site row for the badge is added after the consent alert is up. uncaught
        // collects any exception thrown in the block, and none may escape.
        BaseDbHelper(app).writableDatabase.execSQL("INSERT INTO sites (site_id, badge_id, site_json) VALUES (?, ?, ?)", arrayOf("s-bad", "b-ann", "{"))
        val crashes = uncaught {
            click(alert().getButton(AlertDialog.BUTTON_POSITIVE))
            shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION)
            home.answerPermissions(PackageManager.PERMISSION_GRANTED)
        }

        assertEquals(emptyList<Throwable>(), crashes)
        assertTrue(home.shown() is BadgeFragment)
        assertEquals("000101", home.text(R.id.text_number))
    }

    @Test
    fun deniedTrackingRejectsTheBadgeOnTheServerAndHere() {
        val home = autoCheckinBadge()
        // Declining tracking sets the badge to rejected on the server and shows the rejection with
        // its reason locally.
        click(alert().getButton(AlertDialog.BUTTON_NEGATIVE))

        assertEquals("rejected", badge().str("status"))
        assertEquals("Badge rejected", home.text(R.id.badge_status_overlay_title))
        assertEquals("Location tracking permission was not granted.", home.text(R.id.badge_status_overlay_text_reject_reason))
    }

    @Test
    fun deniedLocationPermissionShowsTheRationaleThenTheSettingsDialog() {
        val home = autoCheckinBadge()
        click(alert().getButton(AlertDialog.BUTTON_POSITIVE))
        // When the system would show a rationale, Home explains the requirement, and OK leaves the
        // user on the badge.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(ACCESS_BACKGROUND_LOCATION, true)
        home.answerPermissions(PackageManager.PERMISSION_DENIED)
        assertEquals("This badge requires High Accuracy background location tracking.", alert().findViewById<TextView>(android.R.id.message)!!.text.toString())
        click(alert().getButton(AlertDialog.BUTTON_POSITIVE))
        assertTrue(home.shown() is BadgeFragment)

        // Without a rationale, Home points to the settings. Declining there clears the chosen
        // badge and returns to the picker.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(ACCESS_BACKGROUND_LOCATION, false)
        home.answerPermissions(PackageManager.PERMISSION_DENIED)
        assertTrue(alert().findViewById<TextView>(android.R.id.message)!!.text.contains("in your settings"))
        click(alert().getButton(AlertDialog.BUTTON_NEGATIVE))
        assertNull(session.currentBadgeId)
        assertTrue(home.shown() is ChangeBadgeFragment)
    }
}
