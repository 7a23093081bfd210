/*
 * Checks the result BiometricsActivity hands back to its caller: RESULT_OK when Robolectric's
 * shadow BiometricPrompt reports success, and RESULT_CANCELED with a non-null result intent either
 * after a cancelled prompt and the dialog that follows it, or after the screen's own cancel
 * button. Before each test the shadow BiometricManager is told that authentication is possible.
 * Each test then sets up the activity, drives the prompt session, and idles the main looper so
 * posted callbacks run before the result is read.
 */
package com.lanvinor.virtualbadge.ui.authentication

import android.app.Activity
import android.content.DialogInterface
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.lanvinor.virtualbadge.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class BiometricsTest {
    private val controller = Robolectric.buildActivity(BiometricsActivity::class.java)

    @Before
    fun enrolFingerprint() {
        // Runs before each test, so that when the screen is set up, the device reports that it can
        // authenticate.
        Shadow.extract<ShadowBiometricManager>(RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
    }

    /** Shows the prompt; the sensor's answers then reach androidx.biometric's own callbacks. */
    private fun prompt() {
        controller.setup()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun result() = shadowOf(controller.get()).resultCode

    @Test
    fun recognisedBiometricReturnsOk() {
        prompt()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(controller.get().isFinishing)
        assertEquals(Activity.RESULT_OK, result())
    }

    @Test
    fun cancelOrExitReturnsCanceled() {
        prompt()
        // The result is read only after the dialog that follows this user-cancel error has been
        // dismissed with its negative button.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Activity.RESULT_CANCELED, result())
        assertNotNull(shadowOf(controller.get()).resultIntent)
        assertTrue(controller.get().isFinishing)

        // A second, separate activity checks that the screen's own cancel button gives the same
        // cancelled result with an intent.
        val other = Robolectric.buildActivity(BiometricsActivity::class.java).setup().get()
        other.findViewById<View>(R.id.cancel_biometrics_button).performClick()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(other).resultCode)
        assertNotNull(shadowOf(other).resultIntent)
        assertTrue(other.isFinishing)
    }
}
