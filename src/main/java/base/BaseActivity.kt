package base

import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.view.Gravity
import android.view.MenuItem
import android.view.ViewGroup
import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.lanvinor.virtualbadge.R
import com.lanvinor.virtualbadge.data.SharedPrefsSessionManager
import com.lanvinor.virtualbadge.ui.accountinformation.AccountInfoActivity
import com.lanvinor.virtualbadge.ui.announcements.list.AnnouncementsListActivity
import com.lanvinor.virtualbadge.ui.authentication.AuthenticationActivity
import com.lanvinor.virtualbadge.ui.home.HomeActivity
import com.lanvinor.virtualbadge.ui.visitorlog.VisitorLogActivity

/**
 * The app's activities. A screen that is a place of its own marks itself in the navigation drawer
 * with setNavigationChoice, which puts the drawer around its content.
 */
abstract class BaseActivity : AppCompatActivity() {
    private var drawerLayout: DrawerLayout? = null
    private var navigationView: NavigationView? = null

    /** Shows the drawer around this screen, with the given item checked. */
    fun setNavigationChoice(@IdRes itemId: Int) {
        if (navigationView == null) installDrawer()
        navigationView!!.setCheckedItem(itemId)
    }

    private fun installDrawer() {
        val content = findViewById<ViewGroup>(android.R.id.content)
        val screen = content.getChildAt(0)
        content.removeView(screen)
        val drawer = DrawerLayout(this)
        drawer.addView(screen, DrawerLayout.LayoutParams(DrawerLayout.LayoutParams.MATCH_PARENT, DrawerLayout.LayoutParams.MATCH_PARENT))
        val navigation = NavigationView(this)
        navigation.inflateMenu(R.menu.navigation_drawer)
        navigation.setNavigationItemSelectedListener { item ->
            drawer.closeDrawer(GravityCompat.START)
            onNavigationItemSelected(item)
        }
        drawer.addView(navigation, DrawerLayout.LayoutParams(DrawerLayout.LayoutParams.WRAP_CONTENT, DrawerLayout.LayoutParams.MATCH_PARENT, Gravity.START))
        content.addView(drawer)
        drawerLayout = drawer
        navigationView = navigation
    }

    /**
     * Registers a receiver that only the app's own broadcasts reach: from API 33 by the flag, before
     * it by a permission that only this app holds.
     */
    fun registerOwnReceiver(receiver: BroadcastReceiver?, filter: IntentFilter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(receiver, filter, "$packageName.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null)
        }
    }

    /** Opens the drawer, on screens that have one. */
    fun openNavigationDrawer() {
        drawerLayout?.openDrawer(GravityCompat.START)
    }

    /** Goes to the chosen place, unless this screen is it. */
    private fun onNavigationItemSelected(item: MenuItem): Boolean {
        if (item.isChecked) return true
        when (item.itemId) {
            R.id.nav_active_badge -> startActivity(HomeActivity.createIntent(this).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
            R.id.nav_announcements -> startActivity(AnnouncementsListActivity.createIntent(this))
            R.id.nav_visitor_log -> startActivity(VisitorLogActivity.createIntent(this, SharedPrefsSessionManager(this).currentBadgeId))
            R.id.nav_account_information -> startActivityForResult(AccountInfoActivity.createIntent(this), AccountInfoActivity.requestCode)
            R.id.nav_sign_out -> signOut()
            else -> return false
        }
        return true
    }

    /** Closes an open drawer; true when back was used up that way. */
    fun consumeBackPress(): Boolean {
        val drawer = drawerLayout ?: return false
        if (!drawer.isDrawerOpen(GravityCompat.START)) return false
        drawer.closeDrawer(GravityCompat.START)
        return true
    }

    /** Back: closes the drawer if open, else leaves this screen. */
    open fun navigateBack() {
        if (!consumeBackPress()) finish()
    }

    fun closeActivity() {
        finish()
    }

    /** Ends the session on this device and returns to the start. */
    open fun signOut() {
        SharedPrefsSessionManager(this).signOut()
        startActivity(Intent(this, AuthenticationActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }
}
