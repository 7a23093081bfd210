/*
 * Runs the e-mail sign-in path end to end under Robolectric against a StandInServer: it opens
 * sign-in, submits an address, reads the one code the server recorded as sent, enters it, and
 * checks that home starts and the user is stored. Each click is followed by settle, so the
 * server's reply reaches the main thread before the next step reads the views.
 */
package app.auth.ui

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import com.lanvinor.virtualbadge.R
import com.lanvinor.virtualbadge.data.SharedPrefsSessionManager
import com.lanvinor.virtualbadge.ui.authentication.AuthenticationActivity
import com.lanvinor.virtualbadge.ui.home.HomeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.StandInServer

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val server = StandInServer().start()

    @After
    fun stopServer() = server.stop()

    /** Lets the server's answers reach the main thread. */
    private fun settle() = repeat(20) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }

    @Test
    fun signInByEmailCodeOpensHome() {
        val activity = Robolectric.buildActivity(AuthenticationActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.signInButton).performClick()
        settle()
        activity.findViewById<EditText>(R.id.sign_in_email_input).setText("ann@example.com")
        activity.findViewById<Button>(R.id.sign_in_submit_email).performClick()
        settle()

        // single() fails if no code or more than one was sent; this code goes to the address that
        // was typed.
        val (to, code) = server.store.sentCodes.single()
        assertEquals("ann@example.com", to)
        activity.findViewById<EditText>(R.id.codeInput).setText(code)
        activity.findViewById<Button>(R.id.submitButton).performClick()
        settle()

        // Sign-in ends by starting HomeActivity, and the session now holds the signed-in user.
        assertEquals(HomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals("Ann", SharedPrefsSessionManager(activity).currentUser!!.firstName)
    }
}
