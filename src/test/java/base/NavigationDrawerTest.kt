/*
 * Stores a signed-in user and current badge, opens HomeActivity and runs its drawer menu items
 * directly. The active badge item starts checked. Announcements and the visitor log start their
 * screens, the visitor log with the current badge id. Sign-out starts AuthenticationActivity and
 * clears the session.
 */
package base

import android.view.View
import android.view.ViewGroup
import com.google.android.material.navigation.NavigationView
import com.lanvinor.virtualbadge.R
import com.lanvinor.virtualbadge.data.CurrentUser
import com.lanvinor.virtualbadge.data.SharedPrefsSessionManager
import com.lanvinor.virtualbadge.ui.announcements.list.AnnouncementsListActivity
import com.lanvinor.virtualbadge.ui.authentication.AuthenticationActivity
import com.lanvinor.virtualbadge.ui.home.HomeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.StandInServer

@RunWith(RobolectricTestRunner::class)
class NavigationDrawerTest {
    private val server = StandInServer().start()

    @After
    fun stopServer() = server.stop()

    /**
     * Finds the drawer by type rather than by id: a depth-first search that returns the first
     * NavigationView in the tree, or null.
     */
    private fun navigationView(view: View): NavigationView? = when (view) {
        is NavigationView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { navigationView(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun drawerLeadsToTheScreensAndSignOutReturnsToTheLauncher() {
        val session = SharedPrefsSessionManager(RuntimeEnvironment.getApplication())
        // Stored before the activity is built, so home starts signed in with badge b-ann.
        session.currentUser = CurrentUser("u-ann", "token-ann", "Ann", "Lee", "ann@example.com", "5550100", 1)
        session.currentBadgeId = "b-ann"
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val menu = navigationView(home.window.decorView)!!.menu
        // single fails unless exactly one item is checked, and that item must be the active badge.
        assertEquals(R.id.nav_active_badge, (0 until menu.size()).map { menu.getItem(it) }.single { it.isChecked }.itemId)

        // performIdentifierAction runs the item's action as a tap would, without opening the
        // drawer.
        menu.performIdentifierAction(R.id.nav_announcements, 0)
        assertEquals(AnnouncementsListActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        menu.performIdentifierAction(R.id.nav_visitor_log, 0)
        // Each nextStartedActivity call takes the next queued intent, so this is the visitor log's
        // intent carrying the current badge.
        assertEquals("b-ann", shadowOf(home).nextStartedActivity.getStringExtra("badge_id"))
        menu.performIdentifierAction(R.id.nav_sign_out, 0)

        assertEquals(AuthenticationActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        assertFalse(session.isSignedIn)
    }
}
