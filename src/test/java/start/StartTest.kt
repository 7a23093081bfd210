/*
 * Checks that with nobody signed in, the launcher activity shows `WelcomeFragment` and exactly the
 * texts it should, in order, as collected by `StartApp.screenTexts`.
 */
package start

import app.auth.ui.WelcomeFragment
import com.lanvinor.virtualbadge.R
import com.lanvinor.virtualbadge.ui.authentication.AuthenticationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherShowsWelcomeWithNobodySignedIn() {
        val activity = Robolectric.buildActivity(AuthenticationActivity::class.java).setup().get()

        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.content_frame) is WelcomeFragment)
        // Lists every visible non-blank text top to bottom, so any extra or reordered text fails.
        assertEquals(listOf("Sign in", "Register", "Virtual Badge"), StartApp.screenTexts(activity))
    }
}
