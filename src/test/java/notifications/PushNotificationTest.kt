/*
 * Robolectric tests that deliver pushes through `PushService.deliver` and check the notification
 * posted, the intent that tapping it opens, and each push type's side effects on repositories and
 * broadcasts. Unknown push types and `ErrorLogger` reports are checked as error reports reaching
 * the server. Each test instance starts its own server and shares the prefs-backed session;
 * `tearDown` stops the server and signs out. `push` finds the new notification by comparing the
 * posted ones before and after delivery.
 */
package notifications

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import app.badge.support.ErrorLogger
import com.google.gson.Gson
import com.lanvinor.virtualbadge.data.CurrentUser
import com.lanvinor.virtualbadge.data.SharedPrefsSessionManager
import com.lanvinor.virtualbadge.data.repositories.AnnouncementRepository
import com.lanvinor.virtualbadge.data.repositories.BadgeRepository
import com.lanvinor.virtualbadge.ui.announcements.list.AnnouncementsListActivity
import com.lanvinor.virtualbadge.ui.badgeapplication.BadgeApplicationActivity
import com.lanvinor.virtualbadge.ui.badgeapproval.BadgeApprovalActivity
import com.lanvinor.virtualbadge.ui.home.HomeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import push.PushService
import server.StandInServer
import server.str

@RunWith(RobolectricTestRunner::class)
class PushNotificationTest {
    /**
     * Started while the instance is built; JUnit builds a fresh instance, and so a fresh server,
     * for each test.
     */
    private val server = StandInServer().start()
    private val app = RuntimeEnvironment.getApplication()
    private val session = SharedPrefsSessionManager(app)
    /**
     * The shadow of the notification manager, which lists what the app has posted.
     */
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    @After
    fun tearDown() {
        server.stop()
        // Signing out also clears `PushService.registeredUserId`, as the first test checks.
        session.signOut()
    }

    private fun signIn() {
        session.currentUser = CurrentUser("u-ann", "token-ann", "Ann", "Lee", "ann@example.com", "5550100", 1)
    }

    /** Waits for the background work of the handler and the answers of the server. */
    private fun settle(until: () -> Boolean = { false }) {
        // Up to 60 rounds of idling the main looper and sleeping 50 ms, about 3 s in all, stopping
        // early once `until` holds. The default never holds, so it runs every round.
        repeat(60) {
            shadowOf(Looper.getMainLooper()).idle()
            if (until()) return
            Thread.sleep(50)
        }
    }

    /** A push arrives through the push SDK, as the server sends it. */
    private fun push(alert: String?, data: Map<String, String>?): Notification? {
        val before = notifications.allNotifications
        // The `data` extra is added only when a map is given, as JSON; `null` sends a push with no
        // data at all.
        PushService.deliver(Intent().putExtra("alert", alert).putExtra("message", "Tap to open")
                .apply { data?.let { putExtra("data", Gson().toJson(it)) } })
        settle { notifications.allNotifications.size > before.size }
        // Compared by identity against the earlier list. Returns null when no new notification, or
        // more than one, was posted.
        return notifications.allNotifications.singleOrNull { shown -> before.none { it === shown } }
    }

    /**
     * The intent held by the notification's `PendingIntent`, meaning the screen a tap would open.
     */
    private fun Notification.opens(): Intent = shadowOf(contentIntent).savedIntent

    @Test
    fun eachPushTypeIsHandledAndNotified() {
        signIn()
        // Setting the current user registers its id with the push service.
        assertEquals("u-ann", PushService.registeredUserId)
        val badges = BadgeRepository.getInstance(app)
        // Badges are loaded first, so the status push has a stored badge to update.
        badges.refreshBadges()
        settle { badges.badges.blockingFirst().isNotEmpty() }

        // A rejection updates the stored badge's reason, broadcasts `badge_status_notification`
        // with the badge id, and opens Home carrying that id.
        val status = push("Badge rejected", mapOf("notification_type" to "BadgeStatus", "current_badge_id" to "b-ann",
                "status" to "rejected", "reject_reason" to "Photo is blurred"))!!
        settle { badges.getBadge("b-ann").blockingFirst().isRejected }
        assertEquals("Photo is blurred", badges.getBadge("b-ann").blockingFirst().rejectReason)
        assertEquals("b-ann", shadowOf(app).broadcastIntents.single { it.action == "badge_status_notification" }
                .getStringExtra(PushNotificationHandler.Extras.BADGE_ID))
        assertEquals(HomeActivity::class.java.name, status.opens().component!!.className)
        assertEquals("b-ann", status.opens().getStringExtra(PushNotificationHandler.Extras.BADGE_ID))

        val expired = push("Badge expired", mapOf("notification_type" to "BadgeExpired"))!!
        assertEquals(BadgeApplicationActivity::class.java.name, expired.opens().component!!.className)

        // A push with no alert text still posts a notification.
        val announcement = push(null, mapOf("notification_type" to "Announcement", "id" to "an-briefing",
                "subject" to "Safety briefing", "truncated_body" to "The monthly safety briefing…",
                "recipient_display" to "All site workers", "sender_display" to "Harbor Works",
                "created_at" to "2026-12-12T10:00:00.000Z"))!!
        assertEquals(AnnouncementsListActivity::class.java.name, announcement.opens().component!!.className)
        val stored = AnnouncementRepository.getInstance(app)
        // The push carries only a truncated body; the full body that ends up stored matches the
        // server's.
        settle { stored.getAnnouncement("an-briefing").blockingFirst().body != null }
        assertEquals(server.store.announcements.single().str("body"), stored.getAnnouncement("an-briefing").blockingFirst().body)

        // The notification opens the approval screen with the pending badge's id, not the current
        // badge's.
        val pending = push("New badge to approve", mapOf("notification_type" to "NewPendingBadge",
                "new_pending_badge_id" to "b-cara", "current_badge_id" to "b-bob"))!!
        assertEquals(BadgeApprovalActivity::class.java.name, pending.opens().component!!.className)
        assertEquals("b-cara", pending.opens().getStringExtra(PushNotificationHandler.Extras.NEW_PENDING_BADGE_ID))

        val assignment = push("New assignment", mapOf("notification_type" to "Assignment"))!!
        assertEquals(HomeActivity::class.java.name, assignment.opens().component!!.className)

        val plain = push("Hello", null)!!
        assertEquals("Hello", shadowOf(plain).contentTitle)
        // The plain notification is the one posted with id 0.
        assertTrue(notifications.getNotification(0) === plain)

        session.signOut()
        assertNull(PushService.registeredUserId)
    }

    @Test
    fun unknownPushTypeShowsNothingAndIsReportedToTheServer() {
        signIn()

        // An unknown type posts no notification.
        assertNull(push("Something new", mapOf("notification_type" to "Teleport")))

        // Error reports are matched on their text; each wait re-reads the store.
        val reports = { server.store.errorReports.map { it.toString() }.filter { it.contains("unknown notification_type: Teleport") } }
        settle { reports().isNotEmpty() }
        // the signed-in user goes with each report
        assertTrue(reports().toString(), reports().single().contains("\"u-ann\""))
    }

    @Test
    fun reportedErrorArrivesAtTheServer() {
        // A reported exception reaches the server in the background, so the test waits for it
        // before asserting.
        ErrorLogger.reportException(IllegalStateException("Sync went wrong"), "warning", "Exception in FormSubmissionSyncService")

        settle { server.store.errorReports.any { it.toString().contains("Sync went wrong") } }
        assertTrue(server.store.errorReports.any { it.toString().contains("Sync went wrong") })
    }
}
