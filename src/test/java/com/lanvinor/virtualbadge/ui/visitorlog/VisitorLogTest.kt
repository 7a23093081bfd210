/*
 * Robolectric tests for the visitor log, driven through its real screens: reaching it from Home's
 * drawer, choosing a site, and listing, searching and refreshing check-ins. They also cover
 * checking visitors in by badge scan or by the manual form, and viewing and checking out a visit.
 * Each test seeds `server.store` (often through `checkin`), may preset the session's site, then
 * calls `openLog`, which assigns `controller`. `log`, `shown`, `rows` and the other view helpers
 * all read that controller, so they work only after `openLog`. Assertions check which fragment
 * fills `visitor_log_content`, what the views show, and what the server recorded.
 */
package com.lanvinor.virtualbadge.ui.visitorlog

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.text.format.DateUtils
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import android.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.R as MaterialR
import com.google.android.material.navigation.NavigationView
import com.journeyapps.barcodescanner.CaptureActivity
import com.lanvinor.virtualbadge.R
import com.lanvinor.virtualbadge.data.CurrentUser
import com.lanvinor.virtualbadge.data.repositories.BootstrapRepository
import com.lanvinor.virtualbadge.ui.home.HomeActivity
import com.lanvinor.virtualbadge.ui.siteselect.SiteSelectFragment
import com.lanvinor.virtualbadge.ui.visitorlog.checkindetails.CheckinDetailsFragment
import com.lanvinor.virtualbadge.ui.visitorlog.visitorentry.VisitorEntryFragment
import com.lanvinor.virtualbadge.ui.visitorlog.visitorlog.VisitorLogFragment
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import java.io.File
import java.net.URL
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.jsonOf
import server.str
import testing.AppTest

@RunWith(RobolectricTestRunner::class)
class VisitorLogTest : AppTest() {
    /**
     * Assigned only by `openLog`; reading `log` before that throws
     * `UninitializedPropertyAccessException`.
     */
    private lateinit var controller: ActivityController<VisitorLogActivity>
    /**
     * A getter rather than a stored value, so it always returns the activity of whichever
     * controller `openLog` built last.
     */
    private val log: VisitorLogActivity get() = controller.get()

    init {
        session.currentUser = CurrentUser("u-ann", "token-ann", "Ann", "Lee", "ann@example.com", "5550100", 1)
        session.currentBadgeId = "b-ann"
    }

    /** Lets the server's answers and Picasso's batched images reach the main thread. */
    override fun settle() = settleWithClock()

    /**
     * Puts a check-in record straight into the server's store for the current user's badge, timed
     * five minutes before now. With `badged` true both `badge_id` and `badge_number` are set;
     * otherwise both are null. The site defaults to `s-gate`.
     */
    private fun checkin(id: String, name: String, badged: Boolean = false, site: String = "s-gate") {
        server.store.visitorCheckins += jsonOf("id" to id, "site_id" to site, "host_badge_id" to "b-ann", "name" to name,
                "checked_in_at" to DateTime.now().minusMinutes(5).toString(), "phone" to "5550188", "title" to "Inspector",
                "organization" to "Port Authority", "badge_id" to if (badged) "b-bob" else null, "badge_number" to if (badged) "000102" else null)
    }

    /** When the visitor checked in, as the screens say it relative to the device's clock. */
    private fun timeAgo(id: String) = DateUtils.getRelativeTimeSpanString(
            DateTime(server.store.visitorCheckins.single { it.str("id") == id }.str("checked_in_at")).millis).toString()

    /**
     * Depth-first search of the view tree that returns the first `NavigationView` it meets, or
     * null if there is none; `openLog` asserts one exists with `!!`.
     */
    private fun navigation(view: View): NavigationView? = when (view) {
        is NavigationView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { navigation(view.getChildAt(it)) }
        else -> null
    }

    /** The visitor log, opened from Home's drawer with the badge's sites loaded. */
    private fun openLog() {
        // `blockingGet` holds the test thread until the bootstrap for the badge has loaded, so
        // Home is built with its sites already present.
        BootstrapRepository.getInstance(app).loadBootstrap("b-ann").blockingGet()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        // Fires the drawer item as if tapped. Robolectric records the activity Home starts instead
        // of launching it.
        navigation(home.get().window.decorView)!!.menu.performIdentifierAction(R.id.nav_visitor_log, 0)
        // Takes the intent Home started, so any extras Home put on it reach the
        // `VisitorLogActivity` built below.
        val opened = shadowOf(home.get()).nextStartedActivity
        // Home is torn down so that only the log activity stays live for the rest of the test.
        home.pause().stop().destroy()
        // `setup()` takes the activity through create, start and resume; `settle` then lets its
        // first server answers arrive.
        controller = Robolectric.buildActivity(VisitorLogActivity::class.java, opened).setup()
        settle()
    }

    /**
     * The fragment now in the log's content container; tests check its type to tell which screen
     * is up.
     */
    private fun shown() = log.supportFragmentManager.findFragmentById(R.id.visitor_log_content)

    /**
     * A RecyclerView creates and attaches its rows only during layout. Without this measure and
     * fixed 1080×3000 layout, `childCount` would stay 0 and no row could be found or clicked.
     */
    private fun recycler(id: Int): RecyclerView = log.findViewById<RecyclerView>(id).apply {
        measure(0, 0)
        layout(0, 0, 1080, 3000)
    }

    /**
     * Finds the one site row whose text matches, whether the row is itself a `TextView` or holds
     * `row_text_text_view`. `single` throws if no row or more than one row matches; `click` then
     * settles.
     */
    private fun pick(site: String) {
        val sites = recycler(R.id.site_select_recycler)
        click((0 until sites.childCount).map { sites.getChildAt(it) }.single { (it as? TextView ?: it.findViewById(R.id.row_text_text_view)).text == site })
    }

    /**
     * Only the rows attached by the layout above, in screen order: those that fit in 3000 px, not
     * necessarily every adapter item.
     */
    private fun rows(): List<View> = recycler(R.id.visitor_log_checkins_recycler).let { r -> (0 until r.childCount).map { r.getChildAt(it) } }

    private fun names() = rows().map { it.findViewById<TextView>(R.id.row_checkin_text_name).text.toString() }

    private fun text(id: Int) = log.findViewById<TextView>(id).text.toString()

    /**
     * With no site in the session, the log opens on site selection first.
     */
    @Test
    fun visitorLogOpensOnSiteSelectAndAPickedSiteOpensItsLog() {
        checkin("v-1", "Dana Webb")
        openLog()
        assertTrue(shown() is SiteSelectFragment)
        // Both sites come from the bootstrap that `openLog` loaded.
        assertEquals(2, recycler(R.id.site_select_recycler).adapter!!.itemCount)

        // Picking a site stores its id, its name and its require-confirmation flag in the session,
        // as the next asserts check, and swaps in the log fragment.
        pick("Main gate")

        assertEquals("s-gate", session.currentSiteId)
        assertEquals("Main gate", session.currentSiteName)
        assertEquals(true, session.currentSiteRequireConfirmation)
        assertTrue(shown() is VisitorLogFragment)
        assertEquals("Main gate", text(R.id.visitor_log_text_site_name))
        // The count is shown as text: one seeded check-in gives "1".
        assertEquals("1", text(R.id.visitor_log_text_visitor_count))
    }

    @Test
    fun logListsSearchesRefreshesAndChangesSite() {
        checkin("v-1", "Dana Webb")
        checkin("v-2", "Bob Stone", badged = true)
        // The organization logo served by the server gives the second check-in a decodable photo.
        server.store.visitorPhotos["v-2"] = URL(server.baseUrl + "organizations/org-harbor/logo").readBytes()
        // A site already in the session makes the log open directly on that site's list, skipping
        // site selection.
        session.setCurrentSite("s-gate", "Main gate", true)
        openLog()

        // Rows follow the order the check-ins were added to the store.
        assertEquals(listOf("Dana Webb", "Bob Stone"), names())
        val bob = rows()[1]
        assertEquals(timeAgo("v-2"), bob.findViewById<TextView>(R.id.row_checkin_text_checked_in_at).text.toString())
        // The badge icon is visible only for the check-in created with `badged = true`.
        assertTrue(bob.findViewById<View>(R.id.row_checkin_image_badged_user).isShown)
        assertFalse(rows()[0].findViewById<View>(R.id.row_checkin_image_badged_user).isShown)
        // A `BitmapDrawable` means the photo was loaded. This relies on the `settle` override
        // moving the clock for Picasso's batched delivery.
        assertTrue(bob.findViewById<ImageView>(R.id.row_checkin_image_photo).drawable is BitmapDrawable)

        // A lower-case query matches the capitalised surname, so the search ignores case.
        log.findViewById<SearchView>(R.id.visitor_log_search).setQuery("stone", false)
        settle()
        assertEquals(listOf("Bob Stone"), names())
        // The query is cleared so the refresh below is checked against the unfiltered list.
        log.findViewById<SearchView>(R.id.visitor_log_search).setQuery("", false)

        // A check-in added to the server appears only after a refresh, triggered here by calling
        // the fragment's `onRefresh` directly.
        checkin("v-3", "Lee Park")
        (shown() as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        settle()
        assertEquals("3", text(R.id.visitor_log_text_visitor_count))

        // With the server down, the refresh fails and a snackbar reports it. Its action, tapped
        // after the server restarts, loads all three rows again.
        server.stop()
        (shown() as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        settle()
        assertEquals("Error loading checkins", text(MaterialR.id.snackbar_text))
        server.start()
        click(log.findViewById(MaterialR.id.snackbar_action))
        assertEquals(3, names().size)

        // The change-site button returns to site selection.
        click(log.findViewById(R.id.visitor_log_button_change_site))
        assertTrue(shown() is SiteSelectFragment)
    }

    /** The scanner reads a visitor's badge and hands the text back; Home is left and resumed meanwhile. */
    private fun scan(record: String) {
        // Camera permission is granted first, since the scan button leads to the camera scanner.
        shadowOf(app).grantPermissions(CAMERA)
        click(log.findViewById(R.id.visitor_log_fab_scan_badge))
        // The scanner launch is recorded, not run; its component must be the barcode
        // `CaptureActivity`.
        val scanner = shadowOf(log).nextStartedActivityForResult
        assertEquals(CaptureActivity::class.java.name, scanner.intent.component!!.className)
        // Pausing, delivering the result and resuming mirror the activity leaving for the scanner
        // and coming back. The scanned text travels under the `SCAN_RESULT` extra.
        controller.pause()
        shadowOf(log).receiveResult(scanner.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", record))
        controller.resume()
        settle()
    }

    @Test
    fun scannedBadgeChecksInAtOnceOrOpensThePrefilledForm() {
        // Dock 4 is set with require-confirmation false, so a valid scan checks the visitor in at
        // once.
        session.setCurrentSite("s-dock", "Dock 4", false)
        openLog()

        scan("b-bob|2|000102|Bob|Stone|5550101")
        // The toast can arrive after several settle rounds, so this waits for it rather than for a
        // fixed time.
        settleUntil { ShadowToast.getTextOfLatestToast() != null }

        assertEquals("Visitor was checked in!", ShadowToast.getTextOfLatestToast())
        // `single` also proves that exactly one check-in was sent.
        val sent = server.store.visitorCheckins.single()
        assertEquals("Bob Stone", sent.str("name"))
        assertEquals("000102", sent.str("badge_number"))

        // The first test shows Main gate requires confirmation, so the same scan now opens the
        // prefilled entry form instead.
        click(log.findViewById(R.id.visitor_log_button_change_site))
        pick("Main gate")
        scan("b-bob|2|000102|Bob|Stone|5550101")
        assertTrue(shown() is VisitorEntryFragment)
        assertEquals(listOf("Bob", "Stone", "5550101", "000102"), listOf(R.id.visitor_entry_input_first_name, R.id.visitor_entry_input_last_name,
                R.id.visitor_entry_input_phone, R.id.visitor_entry_text_value_badge_number).map { text(it) })
        // Nothing is sent until the form is confirmed.
        assertEquals(1, server.store.visitorCheckins.size)

        // confirmed, then the next visitor is typed in by hand: the scanned badge stays with the first
        click(log.findViewById(R.id.visitor_entry_button_checkin))
        // Confirming sends the scanned badge number along with the visitor.
        assertEquals("000102", server.store.visitorCheckins.last().str("badge_number"))
        log.findViewById<EditText>(R.id.visitor_entry_input_first_name).setText("Lee")
        log.findViewById<EditText>(R.id.visitor_entry_input_last_name).setText("Park")
        click(log.findViewById(R.id.visitor_entry_button_checkin))
        // The next, hand-typed visitor goes out with no badge number, so the form does not carry
        // the scanned badge over.
        assertEquals(listOf("Lee Park", null), server.store.visitorCheckins.last().run { listOf(str("name"), str("badge_number")) })
    }

    @Test
    fun invalidScannedRecordShowsTheSnackbarAndAFailedCheckInSaysSo() {
        session.setCurrentSite("s-dock", "Dock 4", false)
        openLog()

        // Text that is not in the badge record's form shows the snackbar and sends nothing.
        scan("not a badge")

        assertEquals("This code is not a valid visitor badge.", text(MaterialR.id.snackbar_text))
        assertTrue(server.store.visitorCheckins.isEmpty())

        // With the server down, a valid scan at a site without confirmation fails and the network
        // error is shown as a toast.
        server.stop()
        scan("b-bob|2|000102|Bob|Stone|5550101")
        assertEquals(app.getString(R.string.error_network), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun visitorIsEnteredWithDetailsAndPhotoAndNamesAreRequired() {
        // A resolvable `ACTION_IMAGE_CAPTURE` app is registered so the photo button has a camera
        // app to start.
        val camera = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.camera"; name = "Camera" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        shadowOf(app).grantPermissions(CAMERA)
        session.setCurrentSite("s-dock", "Dock 4", false)
        openLog()
        click(log.findViewById(R.id.visitor_log_fab_manual_entry))
        assertTrue(shown() is VisitorEntryFragment)

        // An empty form sets both name errors at once and sends nothing.
        click(log.findViewById(R.id.visitor_entry_button_checkin))
        assertEquals("First name is required", log.findViewById<EditText>(R.id.visitor_entry_input_first_name).error.toString())
        assertEquals("Last name is required", log.findViewById<EditText>(R.id.visitor_entry_input_last_name).error.toString())
        assertTrue(server.store.visitorCheckins.isEmpty())

        mapOf(R.id.visitor_entry_input_first_name to "Dana", R.id.visitor_entry_input_last_name to "Webb", R.id.visitor_entry_input_phone to "5550177",
                R.id.visitor_entry_input_organization to "Port Authority", R.id.visitor_entry_input_title_role to "Inspector",
                R.id.visitor_entry_input_notes to "Crane audit").forEach { (id, value) -> log.findViewById<EditText>(id).setText(value) }
        val birthDate = log.findViewById<View>(R.id.visitor_entry_input_date_of_birth)
        click(birthDate)
        // The date picker is a dialog fragment found by its tag.
        val picker = log.supportFragmentManager.findFragmentByTag("DateOfBirthPickerDialog") as DatePickerDialog
        // The month argument is zero-based: 4 here gives the "05" shown below.
        picker.onDayOfMonthSelected(1985, 4, 12)
        // Delivers the picked date to the form's listener; selecting a day alone does not fill the
        // field.
        picker.notifyOnDateListener()
        assertEquals("05/12/1985", text(R.id.visitor_entry_input_date_of_birth))
        // A long click clears the birth date; it is then picked again so the check-in carries it.
        birthDate.performLongClick()
        assertEquals("", text(R.id.visitor_entry_input_date_of_birth))
        click(birthDate)
        (log.supportFragmentManager.findFragmentByTag("DateOfBirthPickerDialog") as DatePickerDialog).apply {
            onDayOfMonthSelected(1985, 4, 12)
            notifyOnDateListener()
        }

        click(log.findViewById(R.id.visitor_entry_button_photo))
        val photo = shadowOf(log).nextStartedActivityForResult
        // The camera is asked to write to `EXTRA_OUTPUT`. The test writes image bytes to the
        // matching file under `filesDir/forms` before returning `RESULT_OK` with no data.
        val output = photo.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        File(app.filesDir, "forms/" + output.lastPathSegment).writeBytes(URL(server.baseUrl + "organizations/org-harbor/logo").readBytes())
        shadowOf(log).receiveResult(photo.intent, Activity.RESULT_OK, null)
        settle()
        assertTrue(log.findViewById<ImageView>(R.id.visitor_entry_image_photo).drawable is BitmapDrawable)

        click(log.findViewById(R.id.visitor_entry_button_checkin))

        // The sent record holds every typed field, the birth date's year, and a photo stored under
        // the new check-in's id.
        val sent = server.store.visitorCheckins.single()
        assertEquals(listOf("Dana Webb", "5550177", "Port Authority", "Inspector", "Crane audit"),
                listOf("name", "phone", "organization", "title", "notes").map { sent.str(it) })
        assertEquals(1985, DateTime(sent.str("birth_date")).year)
        assertNotNull(server.store.visitorPhotos[sent.str("id")])
        // A successful check-in clears the form for the next visitor.
        assertEquals("", text(R.id.visitor_entry_input_first_name))

        // the next visitor gives no birth date
        log.findViewById<EditText>(R.id.visitor_entry_input_first_name).setText("Lee")
        log.findViewById<EditText>(R.id.visitor_entry_input_last_name).setText("Park")
        click(log.findViewById(R.id.visitor_entry_button_checkin))
        // After the form is cleared, no birth date is sent for the next visitor.
        assertEquals(listOf("Lee Park", null), server.store.visitorCheckins.last().run { listOf(str("name"), str("birth_date")) })
    }

    @Test
    fun entryRefusedByTheServerShowsItsMessageWithRetry() {
        session.setCurrentSite("s-dock", "Dock 4", false)
        openLog()
        click(log.findViewById(R.id.visitor_log_fab_manual_entry))
        log.findViewById<EditText>(R.id.visitor_entry_input_first_name).setText("Dana")
        log.findViewById<EditText>(R.id.visitor_entry_input_last_name).setText("Webb")
        // Turning off `scanner_permission` on the host's badge makes the server refuse the
        // check-in.
        server.store.badge("b-ann").addProperty("scanner_permission", false)

        click(log.findViewById(R.id.visitor_entry_button_checkin))

        // The server's own message is shown, with a Retry action.
        assertEquals("This badge may not do that", text(MaterialR.id.snackbar_text))
        assertEquals("Retry", text(MaterialR.id.snackbar_action))
        // Once the permission is restored, Retry sends the same entry, and it is stored exactly
        // once.
        server.store.badge("b-ann").addProperty("scanner_permission", true)
        click(log.findViewById(MaterialR.id.snackbar_action))
        assertEquals("Dana Webb", server.store.visitorCheckins.single().str("name"))
    }

    /**
     * Checking out takes two taps: the checkout button, then the positive button of the
     * confirmation dialog.
     */
    private fun confirmCheckout() {
        click(log.findViewById(R.id.checkin_details_button_checkout))
        click((ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE))
    }

    @Test
    fun detailsShowTheVisitorAndCheckOutEvenAfterAFailure() {
        checkin("v-2", "Bob Stone", badged = true)
        session.setCurrentSite("s-gate", "Main gate", true)
        openLog()
        // Tapping the only row opens that visit's details.
        click(rows().single())

        assertTrue(shown() is CheckinDetailsFragment)
        // Birth date reads "Not provided" because `checkin` stores none; the location is the
        // session's site name.
        assertEquals(listOf("Bob Stone", "Inspector", "Port Authority", "5550188", "Not provided", "Main gate", "Badge #000102"),
                listOf(R.id.checkin_details_text_visitor_name, R.id.checkin_details_text_title, R.id.checkin_details_text_organization,
                        R.id.checkin_details_text_phone, R.id.checkin_details_text_birth_date, R.id.checkin_details_text_location,
                        R.id.checkin_details_text_badge_number).map { text(it) })
        assertEquals(timeAgo("v-2"), text(R.id.checkin_details_text_checked_in_at_time_ago))

        // With the server down, checkout shows the network error and stays on the details screen.
        server.stop()
        confirmCheckout()
        assertEquals(app.getString(R.string.error_network), text(MaterialR.id.snackbar_text))
        assertTrue(shown() is CheckinDetailsFragment)
        server.start()
        // Retrying after the restart sets `checked_out_at`, returns to the log, and leaves it
        // empty, so checked-out visits are not listed.
        click(log.findViewById(MaterialR.id.snackbar_action))

        assertNotNull(server.store.visitorCheckins.single().str("checked_out_at"))
        assertTrue(shown() is VisitorLogFragment)
        assertEquals(emptyList<String>(), names())
    }

    @Test
    fun backFromAnEntryReturnsToTheSitesLog() {
        session.setCurrentSite("s-dock", "Dock 4", false)
        openLog()
        click(log.findViewById(R.id.visitor_log_fab_manual_entry))

        // Back from the entry form returns to the site's log.
        log.onBackPressed()
        settle()

        assertTrue(shown() is VisitorLogFragment)
        // The entry fragment may be gone or only hidden; either way it must not be visible.
        assertNull(log.supportFragmentManager.findFragmentByTag("visitorEntryFragment")?.takeIf { it.isVisible })
    }
}
