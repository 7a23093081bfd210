/*
 * Drives the badge approval screens under Robolectric against the in-process test server, signed
 * in as Bob with his badge selected. Each test builds the list, review or credential activity,
 * calls settle() so server replies and image loads land, then checks both the views and the
 * server's store. The init block puts Cara's two handed-in credentials, their attachments and her
 * badge photo in the store before any test runs. They all share one image fetched from the server.
 * Tests that stop the server start it again before their next server-backed step, because the
 * checks that follow read fresh data.
 */
package com.lanvinor.virtualbadge.ui.badgeapproval

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.afollestad.materialdialogs.MaterialDialog
import com.alexvasilkov.gestures.views.GestureImageView
import com.google.android.material.R as MaterialR
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.lanvinor.virtualbadge.R
import com.lanvinor.virtualbadge.data.CurrentUser
import com.lanvinor.virtualbadge.ui.badgeapproval.badge.BadgeActivity
import com.lanvinor.virtualbadge.ui.badgeapproval.credential.CredentialActivity
import com.lanvinor.virtualbadge.ui.home.HomeActivity
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import java.net.URL
import org.joda.time.DateTime
import org.joda.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import push.PushService
import server.jsonOf
import server.str
import testing.AppTest

@RunWith(RobolectricTestRunner::class)
class BadgeApprovalTest : AppTest() {
    /**
     * Real image bytes, fetched once per test instance. They serve as every attachment and as
     * Cara's badge photo, so the image views can decode an actual bitmap, which the BitmapDrawable
     * assertions need.
     */
    private val image = URL(server.baseUrl + "organizations/org-harbor/logo").readBytes()

    init {
        // Set in init so the user and the selected badge exist before any activity is built.
        session.currentUser = CurrentUser("u-bob", "token-bob", "Bob", "Stone", "bob@example.com", "5550101", 1)
        session.currentBadgeId = "b-bob"
        // what Cara handed in when she applied: her licence number and both sides of her ID
        handedIn("uc-license", "cr-license", "LIC-4242")
        // The ID has empty text and two attachments, while the licence has text and none. The
        // attachment test expects exactly these two.
        handedIn("uc-id", "cr-id", "", "att-front", "att-back")
        // Without this photo the review's badge image would have nothing to decode.
        server.store.badgePhotos["b-cara"] = image
    }

    /**
     * Stores one credential for u-cara that is neither approved, rejected nor expired. Each
     * attachment id maps to the same image bytes. Reusing an id replaces the earlier entry, and no
     * attachments stores an empty array.
     */
    private fun handedIn(id: String, credential: String, text: String, vararg attachments: String) {
        server.store.userCredentials[id] = jsonOf("id" to id, "credential_id" to credential, "user_id" to "u-cara", "text" to text,
                "attachment_ids" to attachments, "approved" to false, "rejected" to false, "expired" to false)
        attachments.forEach { server.store.attachments[it] = image }
    }

    /** Lets the server's answers and Picasso's batched images reach the main thread. */
    override fun settle() = settleWithClock()

    /**
     * Reads a TextView's text as a String. An id missing from the activity's layout makes the test
     * fail with a null pointer error.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Counts adapter items rather than laid-out children, and fetches each row through row() to
     * read its first name line. The !! fails the test if no adapter is set yet.
     */
    private fun BadgeApprovalActivity.names() = (0 until findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
            .map { row(R.id.recyclerView, it).findViewById<TextView>(R.id.text_name_row_1).text.toString() }

    private fun BadgeApprovalActivity.tab(position: Int) {
        // Settling after the select lets the fetch that the tab change starts finish before the
        // caller reads names.
        findViewById<TabLayout>(R.id.badgeApprovalTabLayout).getTabAt(position)!!.select()
        settle()
    }

    /**
     * The default intent opens the list directly. The home test passes the intent that Home
     * actually started.
     */
    private fun list(intent: Intent = Intent(app, BadgeApprovalActivity::class.java)) =
            Robolectric.buildActivity(BadgeApprovalActivity::class.java, intent).setup().get().also { settle() }

    private fun review(badgeId: String) =
            Robolectric.buildActivity(BadgeActivity::class.java, BadgeActivity.createIntent(app, badgeId)).setup().also { settle() }

    private fun credential(intent: Intent) =
            Robolectric.buildActivity(CredentialActivity::class.java, intent).setup().get().also { settle() }

    /**
     * Both the review and the credential screen show their picker under this tag. The cast fails
     * if no picker is showing.
     */
    private fun Activity.picker() = (this as androidx.fragment.app.FragmentActivity).supportFragmentManager
            .findFragmentByTag("ExpiresDatePickerDialog") as DatePickerDialog

    private fun DatePickerDialog.pick(date: LocalDate) {
        // The picker counts months from zero and Joda from one, so March 15 becomes (year, 2, 15).
        // notifyOnDateListener then hands the selection to the screen's listener.
        onDayOfMonthSelected(date.year, date.monthOfYear - 1, date.dayOfMonth)
        notifyOnDateListener()
        settle()
    }

    /**
     * Reads the message of the newest dialog. It fails if that dialog is not a MaterialDialog with
     * a content view.
     */
    private fun dialogText() = (ShadowDialog.getLatestDialog() as MaterialDialog).contentView!!.text.toString()

    @Test
    fun homeOpensTheListWithItsTabsRefreshAndRetry() {
        // Home is built first so the list opens with the exact intent Home's approve button sends.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        settle()
        home.get().findViewById<View>(R.id.home_fab_approve_badges).performClick()
        val opened = shadowOf(home.get()).nextStartedActivity
        home.pause().stop().destroy()
        val list = list(opened)

        assertEquals(listOf("Cara Diaz"), list.names())
        val cara = list.row(R.id.recyclerView, 0)
        // A pending row shows its pending date over the logo, plus the badge type and the
        // organization.
        assertEquals(listOf("Pending since Dec 1, 2026", "Site worker", "Harbor Works"),
                listOf(R.id.text_image_overlay, R.id.text_name_row_2, R.id.text_name_row_3).map { cara.findViewById<TextView>(it).text.toString() })
        assertTrue(cara.findViewById<ImageView>(R.id.image_logo).drawable is BitmapDrawable)

        // Tab 1 lists approved badges. Its rows hide the pending overlay.
        list.tab(1)
        assertEquals(listOf("Ann Lee"), list.names())
        assertFalse(list.row(R.id.recyclerView, 0).findViewById<View>(R.id.text_image_overlay).isShown)

        // Cara is approved in the store directly. The activity is its own refresh listener, so
        // calling onRefresh refetches the current tab.
        server.store.badge("b-cara").addProperty("status", "approved")
        (list as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        settle()
        assertEquals(listOf("Ann Lee", "Cara Diaz"), list.names())

        // With the server down the refresh fails and a snackbar offers retry. After restart the
        // retry action reloads the list and stops the refresh spinner.
        server.stop()
        list.onRefresh()
        settle()
        assertEquals("Could not load the badges.", list.text(MaterialR.id.snackbar_text))
        server.start()
        click(list.findViewById(MaterialR.id.snackbar_action))
        assertEquals(listOf("Ann Lee", "Cara Diaz"), list.names())
        assertFalse(list.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing)

        // a refresh that fails keeps nothing: the next tab change fetches the list again
        server.stop()
        list.onRefresh()
        settle()
        server.start()
        // Leaving tab 1 and coming back triggers a new fetch, since the failed refresh kept
        // nothing.
        list.tab(0)
        list.tab(1)
        assertEquals(listOf("Ann Lee", "Cara Diaz"), list.names())

        // Row 1 is Cara, as the names above are in the order Ann, Cara.
        click(list.row(R.id.recyclerView, 1))
        assertEquals("b-cara", shadowOf(list).nextStartedActivity.getStringExtra("badge_id"))
    }

    @Test
    fun pushOpensTheNamedPendingBadge() {
        // Cleared so the check below shows the badge id restored from the push payload's
        // current_badge_id.
        session.currentBadgeId = null
        PushService.deliver(Intent().putExtra("alert", "New badge to approve").putExtra("data", Gson().toJson(mapOf(
                "notification_type" to "NewPendingBadge", "new_pending_badge_id" to "b-cara", "current_badge_id" to "b-bob"))))
        settle()
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()

        // Opening the notification's saved intent builds the list, which then forwards to
        // BadgeActivity for the named badge.
        val list = list(shadowOf(notification.contentIntent).savedIntent)

        assertEquals("b-bob", session.currentBadgeId)
        val opened = shadowOf(list).nextStartedActivity
        assertEquals(BadgeActivity::class.java.name, opened.component!!.className)
        assertEquals("b-cara", opened.getStringExtra("badge_id"))
    }

    @Test
    fun pendingBadgeIsShownAndApprovedUntilTheChosenExpiry() {
        // Marks every stored credential approved so approving the badge is allowed.
        server.store.userCredentials.values.forEach { it.addProperty("approved", true) }
        val review = review("b-cara").get()
        val today = LocalDate.now()

        // The default expiry is one year from today.
        assertEquals(listOf("Cara Diaz", "cara@example.com", "5550102", "Site worker", "Harbor Works", "PENDING", "000103",
                today.plusYears(1).toString("MMMM d, yyyy")),
                listOf(R.id.text_user_name, R.id.text_user_email, R.id.text_user_phone, R.id.text_badge_type, R.id.text_organization_name,
                        R.id.text_status, R.id.text_badge_number, R.id.text_expires_at).map { review.text(it) })
        assertTrue(review.text(R.id.text_created_date).startsWith("Applied Dec 1 at "))
        assertTrue(review.findViewById<ImageView>(R.id.image_badge).drawable is BitmapDrawable)
        // Deactivate is offered only on approved badges, as the deactivation test shows.
        assertFalse(review.findViewById<View>(R.id.deactivateButton).isShown)

        val credentials = review.findViewById<View>(R.id.list_credentials)
        click(review.findViewById(R.id.badgeApprovalReviewCredentialsButton))
        assertTrue(credentials.isShown)
        val photoId = review.row(R.id.list_credentials, 2)
        assertEquals("Photo ID", photoId.findViewById<TextView>(R.id.credentialName).text.toString())
        assertTrue(photoId.findViewById<View>(R.id.approvedIcon).isShown)
        // Back first closes the open credential list instead of finishing the screen.
        review.onBackPressed()
        assertFalse(credentials.isShown)
        assertFalse(review.isFinishing)

        click(review.findViewById(R.id.badgeApprovalExpirationLayout))
        val picker = review.picker()
        // it opens on the date shown, which approving would send
        assertEquals(listOf(today.plusYears(1).year, today.monthOfYear - 1, today.dayOfMonth), picker.selectedDay.run { listOf(year, month, day) })
        // Selectable dates run from today to ten years ahead.
        assertEquals(today, LocalDate.fromCalendarFields(picker.startDate))
        assertEquals(today.plusYears(10), LocalDate.fromCalendarFields(picker.endDate))
        picker.pick(today.plusYears(2))
        assertEquals(today.plusYears(2).toString("MMMM d, yyyy"), review.text(R.id.text_expires_at))
        click(review.findViewById(R.id.approveButton))

        assertEquals("Badge approved", ShadowToast.getTextOfLatestToast())
        assertTrue(review.isFinishing)
        val cara = server.store.badge("b-cara")
        assertEquals("approved", cara.str("status"))
        // The stored expires_at is a date-time string, so only its local date is compared.
        assertEquals(today.plusYears(2), DateTime(cara.str("expires_at")).toLocalDate())
        // Cara now appears beside Ann on the approved tab.
        val list = list()
        list.tab(1)
        assertEquals(listOf("Ann Lee", "Cara Diaz"), list.names())
    }

    @Test
    fun approveIsRefusedForUnreviewedOrRejectedCredentialsAndRejectTakesAReason() {
        // the licence is reviewed, the photo ID not yet
        server.store.userCredentials.getValue("uc-license").addProperty("approved", true)
        // The controller is kept so the screen can be paused and resumed, which reloads the
        // credentials.
        val controller = review("b-cara")
        val review = controller.get()

        // The photo ID is still unreviewed, so approval is refused and the stored status stays
        // pending.
        click(review.findViewById(R.id.approveButton))
        assertEquals("Please review the credentials before approving this badge.", dialogText())
        assertEquals("pending", server.store.badge("b-cara").str("status"))

        server.store.userCredentials.getValue("uc-id").addProperty("rejected", true)
        // After the reload the rejected photo ID brings a different refusal message.
        controller.pause().resume()
        settle()
        click(review.findViewById(R.id.approveButton))
        assertEquals("A badge with rejected credentials cannot be approved.", dialogText())
        assertEquals("pending", server.store.badge("b-cara").str("status"))

        review.findViewById<TextView>(R.id.badgeApprovalRejectionReasonInput).text = "Photo ID is unreadable"
        click(review.findViewById(R.id.rejectButton))
        assertEquals("Badge rejected", ShadowToast.getTextOfLatestToast())
        assertTrue(review.isFinishing)
        assertEquals(listOf("rejected", "Photo ID is unreadable"), listOf("status", "reject_reason").map { server.store.badge("b-cara").str(it) })
        // Cara has left the pending tab, which is now empty.
        val list = list()
        assertEquals(emptyList<String>(), list.names())
    }

    @Test
    fun badgeAndCredentialThatFailToLoadKeepTheScreensOpenAndLoadOnTheNextResume() {
        // The server is down before either screen is built, so both fail their first load.
        server.stop()
        val controller = review("b-cara")
        val review = controller.get()
        assertTrue(review.text(MaterialR.id.snackbar_text).isNotEmpty())
        val licence = Robolectric.buildActivity(CredentialActivity::class.java, CredentialActivity.newIntent(app, "uc-license")).setup()
        settle()
        // Approving an unloaded credential leaves its screen open.
        click(licence.get().findViewById(R.id.button_approve))
        assertFalse(licence.get().isFinishing)

        server.start()
        // Resuming each screen loads it now that the server is back.
        controller.pause().resume()
        licence.pause().resume()
        settle()
        assertEquals("Cara Diaz", review.text(R.id.text_user_name))
        assertEquals("LIC-4242", licence.get().text(R.id.text_credential))
        // The approve press made while the server was down never reached the store.
        assertEquals(false, server.store.userCredentials.getValue("uc-license").get("approved").asBoolean)
    }

    @Test
    fun approvedBadgeIsDeactivated() {
        // Ann's badge is already approved, so approving and picking an expiry are hidden.
        val review = review("b-ann").get()
        assertEquals("APPROVED", review.text(R.id.text_status))
        assertFalse(review.findViewById<View>(R.id.approveButton).isShown)
        assertFalse(review.findViewById<View>(R.id.badgeApprovalExpirationLayout).isShown)

        click(review.findViewById(R.id.deactivateButton))

        assertEquals("Badge deactivated", ShadowToast.getTextOfLatestToast())
        assertTrue(review.isFinishing)
        assertEquals("deactivated", server.store.badge("b-ann").str("status"))
        val list = list()
        // A deactivated badge no longer shows on the approved tab.
        list.tab(1)
        assertEquals(emptyList<String>(), list.names())
    }

    @Test
    fun credentialIsReviewedAndTheResultMarksItsRow() {
        val review = review("b-cara").get()
        click(review.findViewById(R.id.badgeApprovalReviewCredentialsButton))
        // Row 1 is the licence. It starts the credential screen for a result, carrying
        // credential_id.
        click(review.row(R.id.list_credentials, 1))
        val started = shadowOf(review).nextStartedActivityForResult
        assertEquals("uc-license", started.intent.getStringExtra("credential_id"))
        val licence = credential(started.intent)

        assertEquals("LIC-4242", licence.text(R.id.text_credential))
        // The licence has no expiry yet, so approval is refused until a date is picked.
        assertEquals("", licence.text(R.id.text_expiration_date))
        click(licence.findViewById(R.id.button_approve))
        assertEquals("Please choose an expiration date for this credential.", ShadowToast.getTextOfLatestToast())
        assertFalse(licence.isFinishing)

        click(licence.findViewById(R.id.layout_expiration_date))
        val expiry = LocalDate.now().plusMonths(6)
        licence.picker().pick(expiry)
        assertEquals(expiry.toString("MMMM d, yyyy"), licence.text(R.id.text_expiration_date))
        click(licence.findViewById(R.id.button_approve))

        assertEquals("Credential approved", ShadowToast.getTextOfLatestToast())
        val stored = server.store.userCredentials.getValue("uc-license")
        assertEquals(true, stored.get("approved").asBoolean)
        assertEquals(expiry, DateTime(stored.str("expiration_date")).toLocalDate())
        val result = shadowOf(licence)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        // The result is handed back to the review by hand. Only the licence row gains the approved
        // icon.
        shadowOf(review).receiveResult(started.intent, result.resultCode, result.resultIntent)
        assertTrue(review.row(R.id.list_credentials, 1).findViewById<View>(R.id.approvedIcon).isShown)
        assertFalse(review.row(R.id.list_credentials, 2).findViewById<View>(R.id.approvedIcon).isShown)
    }

    @Test
    fun attachmentsOpenZoomedAndACredentialThatNeverExpiresIsApprovedWithoutADateOrRejected() {
        val photoId = credential(CredentialActivity.newIntent(app, "uc-id"))

        // A credential that never expires shows this text and opens no date picker.
        assertEquals("No expiration required", photoId.text(R.id.text_expiration_date))
        click(photoId.findViewById(R.id.layout_expiration_date))
        assertNull(photoId.supportFragmentManager.findFragmentByTag("ExpiresDatePickerDialog"))
        val attachments = photoId.findViewById<RecyclerView>(R.id.recycler_attachments)
        assertEquals(LinearLayoutManager.HORIZONTAL, (attachments.layoutManager as LinearLayoutManager).orientation)
        // Row 1 is the second of the photo ID's two attachments.
        val thumbnail = photoId.row(R.id.recycler_attachments, 1).findViewById<ImageView>(R.id.credentialPhoto)
        assertEquals(2, attachments.adapter!!.itemCount)
        assertTrue(thumbnail.drawable is BitmapDrawable)

        click(photoId.row(R.id.recycler_attachments, 1))
        val expanded = photoId.findViewById<GestureImageView>(R.id.image_expanded)
        assertTrue(expanded.isShown)
        // The expanded view reuses the thumbnail's drawable. A tap, down then up 50 ms later at
        // one point, closes it.
        assertTrue(expanded.drawable === thumbnail.drawable)
        val now = SystemClock.uptimeMillis()
        expanded.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        expanded.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10f, 10f, 0))
        settle()
        assertFalse(expanded.isShown)

        click(photoId.findViewById(R.id.button_approve))
        assertEquals("Credential approved", ShadowToast.getTextOfLatestToast())
        val stored = server.store.userCredentials.getValue("uc-id")
        // Approved without a date, so expiration_date stays null.
        assertEquals(listOf(true, null), listOf(stored.get("approved").asBoolean, stored.str("expiration_date")))

        // A fresh screen for the same credential rejects it with a reason, and its result intent
        // reports rejected.
        val again = credential(CredentialActivity.newIntent(app, "uc-id"))
        again.findViewById<TextView>(R.id.edit_reject_reason).text = "Back side is cut off"
        click(again.findViewById(R.id.button_reject))
        assertEquals("Credential rejected", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(true, "Back side is cut off"), listOf(stored.get("rejected").asBoolean, stored.str("reject_reason")))
        assertTrue(shadowOf(again).resultIntent.getBooleanExtra("rejected", false))
    }
}
