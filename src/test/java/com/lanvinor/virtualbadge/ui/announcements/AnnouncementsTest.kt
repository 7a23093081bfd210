/*
 * Tests the announcement list and detail screens against the test server. Each test starts signed
 * in with a current badge and one extra announcement added to the server's store. announcements()
 * loads the bootstrap, opens the list from Home's drawer and destroys Home, and pullToRefresh
 * triggers the list's refresh listener directly. The checks cover newest-first order with bold
 * unread rows, the server's error message, marking an announcement read and cancelling its
 * notification, image-loader threads ending with the details screen, and opening an announcement
 * from a push id.
 */
package com.lanvinor.virtualbadge.ui.announcements

import android.app.Notification
import android.app.NotificationManager
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.navigation.NavigationView
import com.lanvinor.virtualbadge.R
import com.lanvinor.virtualbadge.data.CurrentUser
import com.lanvinor.virtualbadge.data.repositories.AnnouncementRepository
import com.lanvinor.virtualbadge.data.repositories.BootstrapRepository
import com.lanvinor.virtualbadge.ui.announcements.details.AnnouncementDetailsActivity
import com.lanvinor.virtualbadge.ui.announcements.list.AnnouncementsListActivity
import com.lanvinor.virtualbadge.ui.home.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import server.jsonOf
import testing.AppTest

@RunWith(RobolectricTestRunner::class)
class AnnouncementsTest : AppTest() {
    init {
        signIn("token-ann")
        session.currentBadgeId = "b-ann"
        // Added before any screen fetches, so a refresh returns it alongside whatever else the
        // store holds.
        server.store.announcements += jsonOf("id" to "an-tide", "user_id" to "u-ann", "subject" to "Tide tables", "body" to "New tide tables are up.",
                "sender_display" to "Harbor Works", "recipient_display" to "All site workers", "created_at" to "2026-12-02T10:00:00.000Z")
    }

    private fun signIn(token: String) {
        session.currentUser = CurrentUser("u-ann", token, "Ann", "Lee", "ann@example.com", "5550100", 1)
    }

    /** Lets the answers and Picasso's batched images reach the main thread. */
    override fun settle() = settleWithClock(10)

    private fun navigation(view: View): NavigationView? = when (view) {
        is NavigationView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { navigation(view.getChildAt(it)) }
        else -> null
    }

    /** The announcements screen, opened from Home's drawer, for a user with this token. */
    private fun announcements(token: String = "token-ann"): AnnouncementsListActivity {
        // Loaded synchronously while the valid token is set, before signIn switches to the token
        // under test.
        BootstrapRepository.getInstance(app).loadBootstrap("b-ann").blockingGet()
        signIn(token)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        navigation(home.get().window.decorView)!!.menu.performIdentifierAction(R.id.nav_announcements, 0)
        val opened = shadowOf(home.get()).nextStartedActivity
        // Home is torn down once the list intent has been captured, so only the list activity
        // stays live.
        home.pause().stop().destroy()
        return Robolectric.buildActivity(AnnouncementsListActivity::class.java, opened).setup().get().also { settle() }
    }

    /** The user pulls the list down. */
    private fun pullToRefresh(list: AnnouncementsListActivity) {
        val swipe = list.findViewById<SwipeRefreshLayout>(R.id.announcementsSwipeRefreshLayout)
        // SwipeRefreshLayout exposes no getter for its listener, so reflection reads the private
        // mListener field; setting isRefreshing first mimics a real pull, so the test can check
        // that the spinner is cleared afterwards.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe)
        swipe.isRefreshing = true
        (listener as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        settle()
    }

    private fun rows(list: AnnouncementsListActivity): List<View> {
        val recycler = list.findViewById<RecyclerView>(R.id.announcementsRecyclerView)
        recycler.measure(0, 0)
        // The list has no real window, so it is measured and laid out by hand, and settling
        // afterwards lets bound rows load their images.
        recycler.layout(0, 0, 1080, 3000)
        settle()
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun refreshBringsTheAnnouncementsNewestFirstUnreadInBold() {
        val list = announcements()
        // Nothing is stored locally before the first refresh, so the empty text shows.
        assertTrue(list.findViewById<View>(R.id.noAnnouncementsText).isShown)

        pullToRefresh(list)

        assertFalse(list.findViewById<View>(R.id.noAnnouncementsText).isShown)
        assertFalse(list.findViewById<SwipeRefreshLayout>(R.id.announcementsSwipeRefreshLayout).isRefreshing)
        val rows = rows(list)
        // The expected order puts "Safety briefing" first and "Tide tables" second.
        assertEquals(listOf("Safety briefing", "Tide tables"), rows.map { it.text(R.id.announcementSubject) })
        assertEquals("New tide tables are up.", rows[1].text(R.id.announcementBody))
        assertTrue(rows[1].text(R.id.announcementDate).isNotEmpty())
        // A null typeface counts as normal; the unread first row must be bold.
        assertEquals(Typeface.BOLD, rows[0].findViewById<TextView>(R.id.announcementSubject).typeface?.style ?: Typeface.NORMAL)
        assertTrue(rows[0].findViewById<ImageView>(R.id.announcementImage).drawable is BitmapDrawable)
    }

    @Test
    fun refreshFailingShowsTheServersMessage() {
        val list = announcements(token = "token-expired")

        pullToRefresh(list)

        assertEquals("Please sign in again.", ShadowToast.getTextOfLatestToast())
        assertTrue(list.findViewById<View>(R.id.noAnnouncementsText).isShown)
    }

    @Test
    fun readingOneShowsItCancelsItsNotificationAndMarksItRead() {
        val list = announcements()
        pullToRefresh(list)
        val notifications = app.getSystemService(NotificationManager::class.java)
        // The notification is posted under the hashCode of the announcement id, the id the details
        // screen is expected to cancel.
        notifications.notify("an-tide".hashCode(), Notification.Builder(app, "c").setSmallIcon(R.drawable.ic_notification).build())

        rows(list)[1].performClick()
        settle()
        // Counts live Picasso dispatcher threads by name before the details screen starts, so the
        // count can be compared after it closes.
        val imageLoaders = { Thread.getAllStackTraces().keys.count { it.name == "Picasso-Dispatcher" } }
        val before = imageLoaders()
        val controller = Robolectric.buildActivity(AnnouncementDetailsActivity::class.java, shadowOf(list).nextStartedActivity).setup()
        val details = controller.get()
        settle()

        assertEquals(listOf("Tide tables", "New tide tables are up.", "Harbor Works", "All site workers"),
                listOf(R.id.announcementSubject, R.id.announcementBody, R.id.announcementSender, R.id.announcementRecipient)
                        .map { details.findViewById<TextView>(it).text.toString() })
        assertTrue(details.findViewById<TextView>(R.id.announcementDate).text.isNotEmpty())
        assertTrue(details.findViewById<ImageView>(R.id.announcementImage).drawable is BitmapDrawable)
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
        // Opening the announcement marks it read locally but leaves it unsynced, ready for the
        // next heartbeat to send.
        assertEquals(listOf("an-tide"), AnnouncementRepository.getInstance(app).getUnsyncedReadAnnouncements().blockingFirst().map { it.id })
        assertEquals(Typeface.NORMAL, rows(list)[1].findViewById<TextView>(R.id.announcementSubject).typeface?.style ?: Typeface.NORMAL)

        // closing the announcement ends its image loader's threads
        controller.pause().stop().destroy()
        // Thread shutdown is asynchronous, so the count is polled until it returns to its earlier
        // value.
        settleUntil { imageLoaders() == before }
        assertEquals(before, imageLoaders())
    }

    @Test
    fun pushWithAnIdOpensTheAnnouncement() {
        // An intent carrying an announcement id makes the list start the details screen straight
        // away, passing the same id on.
        val list = Robolectric.buildActivity(AnnouncementsListActivity::class.java,
                AnnouncementsListActivity.createIntentWithId(app, "an-briefing")).setup().get()

        val opened = shadowOf(list).nextStartedActivity
        assertEquals(AnnouncementDetailsActivity::class.java.name, opened.component!!.className)
        assertEquals("an-briefing", opened.getStringExtra("vb.extras.announcement_id"))
    }
}
