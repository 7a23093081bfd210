/*
 * Drives the authentication activity under Robolectric against a StandInServer, covering sign-in
 * by phone and e-mail code, registration, code verification with the EULA checkbox, the EULA page,
 * and back and help navigation. Each step types into or clicks real views, then settles so the
 * server's answers reach the main thread. The asserts then check the fragment shown, the field
 * errors, the codes the server recorded as sent and the next activity started. The activity is
 * built only on first use, so one test can drive the controller differently.
 */
package app.auth.ui

import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import auth.SignInFragment
import com.lanvinor.virtualbadge.BuildConfig
import com.lanvinor.virtualbadge.R
import com.lanvinor.virtualbadge.data.CurrentUser
import com.lanvinor.virtualbadge.data.SharedPrefsSessionManager
import com.lanvinor.virtualbadge.ui.authentication.AuthenticationActivity
import com.lanvinor.virtualbadge.ui.home.HomeActivity
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.StandInServer

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    /**
     * Created with each test instance, so every test gets a fresh server and store; stopServer
     * stops it afterwards.
     */
    private val server = StandInServer().start()
    private val controller = Robolectric.buildActivity(AuthenticationActivity::class.java)
    /**
     * Lazy, so signedInUserGoesStraightToHome can take the same controller through create alone
     * instead of the full setup.
     */
    private val activity by lazy { controller.setup().get() }

    @After
    fun stopServer() = server.stop()

    /** Lets the server's answers reach the main thread. */
    private fun settle() = repeat(20) {
        // Twenty rounds of draining the main looper and sleeping 50 ms give background replies
        // about a second to arrive and post their results.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }

    /**
     * Typing does not settle; only click waits for answers.
     */
    private fun type(id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        settle()
    }

    /**
     * The field's error text, or null when none is set.
     */
    private fun error(id: Int) = activity.findViewById<EditText>(id).error?.toString()

    /**
     * The fragment in the content frame tells which onboarding screen is showing.
     */
    private fun shown() = activity.supportFragmentManager.findFragmentById(R.id.content_frame)

    /**
     * nextStartedActivity takes the next queued intent, so each call checks one start only.
     */
    private fun assertHomeOpened() =
        assertEquals(HomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

    @Test
    fun signedInUserGoesStraightToHome() {
        // With a user already stored, the launcher skips onboarding.
        SharedPrefsSessionManager(RuntimeEnvironment.getApplication())
                .currentUser = CurrentUser("u-ann", "token-ann", "Ann", "Lee", "ann@example.com", "5550100", 1)

        // finish() in onCreate: a device goes on to onDestroy without starting or resuming it
        val launcher = controller.create().get()
        assertEquals(HomeActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component!!.className)
        assertTrue(launcher.isFinishing)
    }

    @Test
    fun signInByPhoneCodeOpensHome() {
        click(R.id.signInButton)
        type(R.id.sign_in_phone_input, "555-0100")
        click(R.id.sign_in_submit_text)

        // single() also proves that exactly one code was sent; the typed "555-0100" reaches the
        // server as 5550100.
        val (to, code) = server.store.sentCodes.single()
        assertEquals("5550100", to)
        assertTrue(shown() is VerificationFragment)
        type(R.id.codeInput, code)
        click(R.id.submitButton)

        assertHomeOpened()
        assertEquals("Ann", SharedPrefsSessionManager(activity).currentUser!!.firstName)
    }

    @Test
    fun signInRefusesAnEmptyFieldAndShowsTheServersMessage() {
        click(R.id.signInButton)
        click(R.id.sign_in_submit_text)
        assertEquals(activity.getString(R.string.error_field_required), error(R.id.sign_in_phone_input))

        type(R.id.sign_in_phone_input, "5559999")
        click(R.id.sign_in_submit_text)

        // An unknown number gets no code: the screen stays on sign-in and shows the server's
        // message in sign_in_error.
        assertTrue(server.store.sentCodes.isEmpty())
        assertTrue(shown() is SignInFragment)
        val message = activity.findViewById<TextView>(R.id.sign_in_error)
        assertTrue(message.isShown)
        assertEquals("We could not find an account with that e-mail address or phone number.", message.text.toString())
    }

    @Test
    fun registrationGoesOnToVerification() {
        click(R.id.registerButton)
        type(R.id.first_name_input, "Dan")
        type(R.id.last_name_input, "Moss")
        type(R.id.email_input, "dan@example.com")
        type(R.id.phone_input, "5550199")
        click(R.id.submit_phone)

        assertEquals("5550199", server.store.sentCodes.single().first)
        // Registration sends a code to the new phone and moves on, and the newest stored user
        // carries the entered first name.
        assertTrue(shown() is VerificationFragment)
        assertEquals("Dan", server.store.users.last().get("first_name").asString)
    }

    @Test
    fun registrationShowsFieldErrorsAndRefusesEmptyFields() {
        click(R.id.registerButton)
        // A name made only of spaces counts as empty, so all four fields report the required
        // error.
        type(R.id.first_name_input, "  ")
        click(R.id.submit_email)
        val required = activity.getString(R.string.error_field_required)
        assertEquals(listOf(required, required, required, required),
                listOf(R.id.first_name_input, R.id.last_name_input, R.id.email_input, R.id.phone_input).map { error(it) })

        type(R.id.first_name_input, "Ann")
        type(R.id.last_name_input, "Lee")
        type(R.id.email_input, "ann@example.com")
        type(R.id.phone_input, "5550177")
        click(R.id.submit_email)

        // The server's error for an address already in use lands on the e-mail input, and nothing
        // moves on to verification.
        assertEquals("has already been taken", error(R.id.email_input))
        assertTrue(shown() is RegistrationFragment)
        assertTrue(server.store.sentCodes.isEmpty())
    }

    @Test
    fun verificationRefusesAWrongCodeAndAnUnacceptedEula() {
        click(R.id.signInButton)
        type(R.id.sign_in_email_input, "cara@example.com")
        click(R.id.sign_in_submit_email)
        val code = server.store.sentCodes.single().second

        // For this account the verification screen shows the EULA checkbox, and submit stays
        // disabled until it is ticked.
        val checkbox = activity.findViewById<CheckBox>(R.id.acceptEulaCheckbox)
        assertTrue(checkbox.isShown)
        assertTrue(activity.findViewById<Button>(R.id.viewEulaButton).isShown)
        assertFalse(activity.findViewById<Button>(R.id.submitButton).isEnabled)

        checkbox.isChecked = true
        assertTrue(activity.findViewById<Button>(R.id.submitButton).isEnabled)
        // Picks a six-digit code that differs from the real one: 000000, unless that is the code
        // sent, then 111111.
        type(R.id.codeInput, "000000".takeUnless { it == code } ?: "111111")
        click(R.id.submitButton)
        assertEquals("That code is not valid.", error(R.id.codeInput))
        // No activity starts after a rejected code.
        assertNull(shadowOf(activity).nextStartedActivity)

        type(R.id.codeInput, code)
        click(R.id.submitButton)
        assertHomeOpened()
        assertEquals("Cara", SharedPrefsSessionManager(activity).currentUser!!.firstName)
    }

    @Test
    fun eulaLoadsFromTheServerAndClosesFromItsToolbar() {
        click(R.id.signInButton)
        type(R.id.sign_in_email_input, "cara@example.com")
        click(R.id.sign_in_submit_email)
        click(R.id.viewEulaButton)

        // The WebView's requested URL is read again over the network to check that the server
        // serves the EULA text.
        val url = shadowOf(activity.findViewById<WebView>(R.id.web_view)).lastLoadedUrl
        assertEquals(BuildConfig.SERVER_URL + "eula", url)
        assertTrue(URL(url).readText().contains("End-user licence agreement"))

        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        settle()
        assertNull(activity.findViewById<WebView>(R.id.web_view))
        assertTrue(shown() is VerificationFragment)
    }

    @Test
    fun backAndHelpMoveBetweenTheScreens() {
        click(R.id.signInButton)
        activity.onBackPressed()
        settle()
        assertTrue(shown() is WelcomeFragment)

        click(R.id.registerButton)
        assertTrue(shown() is RegistrationFragment)
        activity.onBackPressed()
        settle()
        assertTrue(shown() is WelcomeFragment)

        click(R.id.signInButton)
        type(R.id.sign_in_email_input, "cara@example.com")
        click(R.id.sign_in_submit_email)
        click(R.id.viewEulaButton)
        // Back from the EULA returns to verification, and a second back leaves verification for
        // welcome.
        activity.onBackPressed()
        settle()
        assertNull(activity.findViewById<WebView>(R.id.web_view))
        assertTrue(shown() is VerificationFragment)
        activity.onBackPressed()
        settle()
        assertTrue(shown() is WelcomeFragment)

        click(R.id.signInButton)
        type(R.id.sign_in_email_input, "ann@example.com")
        click(R.id.sign_in_submit_email)
        // Help on this account's verification screen also leads back to welcome.
        click(R.id.helpButton)
        assertTrue(shown() is WelcomeFragment)

        // From the welcome screen, back finishes the activity instead of going to another screen.
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
