package base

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

    /** Opens the drawer, on screens that have one. */
    fun openNavigationDrawer() {
        drawerLayout?.openDrawer(GravityCompat.START)
    }

    private fun onNavigationItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.nav_sign_out -> {
            signOut()
            true
        }
        else -> false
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

    /** Ends the session on this device. */
    open fun signOut() {
        SharedPrefsSessionManager(this).signOut()
        finish()
    }
}
