/*
 * Gates access to High Security Badges behind a biometric check and hands the outcome back to the
 * launching screen as an activity result. onCreate binds the cancel button and then runs
 * showBiometricPrompt, which checks device support and either shows a toast or builds the prompt,
 * its callback and its PromptInfo before starting authentication. Success finishes with RESULT_OK,
 * while the cancel button, back press and the dialog's Exit choice all finish with
 * RESULT_CANCELED. On the unsupported branches only a toast appears and the screen stays open
 * until the user cancels.
 */
package com.lanvinor.virtualbadge.ui.authentication

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import butterknife.BindView
import butterknife.ButterKnife
import com.lanvinor.virtualbadge.R
import java.util.concurrent.Executor
import base.BaseActivity

class BiometricsActivity : BaseActivity() {

    @BindView(R.id.cancel_biometrics_button) lateinit var cancelButton: Button
    private lateinit var executor: Executor
    private lateinit var biometricPrompt: BiometricPrompt
    private lateinit var promptInfo: BiometricPrompt.PromptInfo

    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, BiometricsActivity::class.java)
        }
    }

    private fun showBiometricPrompt() {
        val biometricManager = BiometricManager.from(this)
        // The three listed error codes each get a toast and start no prompt; any other code,
        // including success, falls through to the else branch.
        when (biometricManager.canAuthenticate()) {
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> Toast.makeText(baseContext, "This device does not support biometrics and can not view High Security Badges.", Toast.LENGTH_LONG).show()
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> Toast.makeText(baseContext, "Please enable biometrics to view High Security Badges.", Toast.LENGTH_LONG).show()
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> Toast.makeText(baseContext, "Please enroll in biometrics to view High Security Badges.", Toast.LENGTH_LONG).show()
            else -> {
                // Below API 28 this is treated as unsupported even when the manager reports
                // success, and the mainExecutor used next is a Context method added in API 28.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    Toast.makeText(baseContext, "This device does not support biometrics and can not view High Security Badges.", Toast.LENGTH_LONG).show()
                } else {
                    // Running callbacks on the main thread lets them show dialogs and finish the
                    // activity directly.
                    executor = mainExecutor
                    biometricPrompt = BiometricPrompt(this, executor,
                        object : BiometricPrompt.AuthenticationCallback() {
                            // Errors such as the user tapping the "Cancel Biometrics" negative
                            // button land here; the non-cancelable dialog forces a choice between
                            // retrying and exiting.
                            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                                super.onAuthenticationError(errorCode, errString)
                                AlertDialog.Builder(this@BiometricsActivity).setMessage("This badge is a high security badge and does not work without biometrics. Please contact the administrator or the front help desk.")
                                    .setCancelable(false)
                                    .setPositiveButton("Enter Biometrics", DialogInterface.OnClickListener { dialog, which ->  onEnterBiometricsClicked(dialog, which) })
                                    .setNegativeButton("Exit", DialogInterface.OnClickListener{ dialog, which -> onExitClicked(dialog, which)})
                                    .create()
                                    .show()
                            }

                            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                                super.onAuthenticationSucceeded(result)
                                Toast.makeText(baseContext, "Authentication succeeded!",
                                    Toast.LENGTH_SHORT)
                                    .show()
                                finishWithSuccess()
                            }

                            // Restarts the prompt after an unrecognised attempt
                            override fun onAuthenticationFailed() {
                                super.onAuthenticationFailed()
                                biometricPrompt.cancelAuthentication()
                                biometricPrompt.authenticate(promptInfo)
                            }
                        })

                    // promptInfo is assigned after the callback is built, but the callback reads
                    // it only on a failed attempt, which can happen only after authenticate below.
                    // Turning confirmation off lets passive biometrics succeed without an extra
                    // tap.
                    promptInfo = BiometricPrompt.PromptInfo.Builder()
                        .setTitle("High Security Badge")
                        .setDescription("Unlock using your biometric credential")
                        .setNegativeButtonText("Cancel Biometrics")
                        .setConfirmationRequired(false)
                        .build()

                    biometricPrompt.authenticate(promptInfo)
                }
            }

        }
    }


    /**
     * Reachable only from the error dialog, so biometricPrompt and promptInfo are already set; any
     * running session is cancelled before a fresh one starts.
     */
    private fun onEnterBiometricsClicked(dialog: DialogInterface, which: Int) {
        biometricPrompt.cancelAuthentication()
        biometricPrompt.authenticate(promptInfo)
    }

    private fun onExitClicked(dialog: DialogInterface, which: Int) {
        cancel()
    }

    /**
     * Reports cancellation with an empty result Intent and closes the screen.
     */
    fun cancel() {
        setResult(Activity.RESULT_CANCELED, Intent())
        finish()
    }

    /**
     * Reports success with an empty result Intent; the caller learns only the result code.
     */
    fun finishWithSuccess() {
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_biometrics)
        ButterKnife.bind(this)
        cancelButton.setOnClickListener { onCancelClick(it) }

        showBiometricPrompt()
    }

    private fun onCancelClick(view: View) {
        cancel()
    }

    /**
     * Back press goes through cancel so it yields the same result as the cancel button.
     */
    override fun onBackPressed() {
        cancel()
    }
}
