/*
 * Runs the onboarding flow (welcome, sign-in, registration, verification) in one content frame,
 * with a EULA dialog shown over the whole window. Fragment listener callbacks are forwarded to the
 * presenter. The presenter drives the screen through the OnboardingView methods, which reach a
 * fragment only when it is currently added. onCreate builds AuthenticationPresenter and skips
 * inflating the layout when the presenter reports a signed-in user. onResume rebuilds the fragment
 * fields and adopts the fragment already in the frame, and onPause disposes the presenter. Email
 * and phone are cached here until the sign-in fragment is shown.
 */
package com.lanvinor.virtualbadge.ui.authentication

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import butterknife.ButterKnife

import app.auth.ui.AuthenticationPresenter
import app.auth.ui.CurrentFragment
import app.auth.ui.EulaDialogFragment
import app.auth.ui.OnboardingListener
import app.auth.ui.OnboardingView
import app.auth.ui.RegistrationFragment
import auth.SignInFragment
import app.auth.ui.VerificationFragment
import app.auth.ui.WelcomeFragment
import app.badge.support.FragmentHelper

import com.lanvinor.virtualbadge.R
import com.lanvinor.virtualbadge.data.SharedPrefsSessionManager
import com.lanvinor.virtualbadge.ui.home.HomeActivity
import com.google.android.material.textfield.TextInputEditText

import base.BaseActivity
import app.auth.service.AuthenticationUser

class AuthenticationActivity : BaseActivity(),
        OnboardingView,
        WelcomeFragment.WelcomeListener,
        SignInFragment.SignInListener,
        RegistrationFragment.RegistrationInteractionListener,
        VerificationFragment.VerificationListener,
        EulaDialogFragment.EulaInteractionListener {
    /**
     * Null until setPresenter runs; every forwarding call uses a safe call, so events that come
     * before then are dropped.
     */
    private var presenter: OnboardingListener? = null
    /**
     * These fields are replaced with fresh instances on each onResume, so their state does not
     * outlive a pause.
     */
    private var welcomeFragment: WelcomeFragment? = null
    private var registrationFragment: RegistrationFragment? = null
    private var verificationFragment: VerificationFragment? = null
    private var signInFragment: SignInFragment? = null

    companion object {
        private const val FRAG_TAG_EULA_DIALOG = "frag_tag_eula_dialog"
    }

    private var email: String? = null
    private var phone: String? = null
    /**
     * An empty frame, or any other fragment type, is reported as the welcome screen.
     */
    override val currentFragment: CurrentFragment
        get() {
            return when (supportFragmentManager.findFragmentById(R.id.content_frame)) {
                is WelcomeFragment -> CurrentFragment.CURRENT_FRAGMENT_WELCOME
                is SignInFragment -> CurrentFragment.CURRENT_FRAGMENT_SIGN_IN
                is RegistrationFragment -> CurrentFragment.CURRENT_FRAGMENT_REGISTRATION
                is VerificationFragment -> CurrentFragment.CURRENT_FRAGMENT_VERIFICATION
                else -> CurrentFragment.CURRENT_FRAGMENT_WELCOME
            }
        }

    /**
     * The isAdded guard means that calls for a fragment not on screen are dropped, not queued. The
     * same pattern is used by the other error and state setters below.
     */
    override fun setLoading(isLoading: Boolean) {
        if (registrationFragment != null && registrationFragment!!.isAdded) {
            registrationFragment!!.setButtonsEnabled(!isLoading)
        }
    }

    override fun showEula() {
        val dialog = EulaDialogFragment.newInstance()
        // The dialog is added over android.R.id.content with a tag so closeEula can find
        // and remove it later. If it is missing, that removal is skipped.
        FragmentHelper.addFragmentWithTag(supportFragmentManager, dialog, android.R.id.content, FRAG_TAG_EULA_DIALOG)
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // R.id.codeInput must be in the current view hierarchy. If it is absent, reading
        // windowToken throws.
        imm.hideSoftInputFromWindow(findViewById<TextInputEditText>(R.id.codeInput).windowToken, 0)
    }

    override fun setSubmitEnabledState(isSubmitEnabled: Boolean) {
        if (verificationFragment != null && verificationFragment!!.isAdded) {
            verificationFragment!!.setSubmitEnabled(isSubmitEnabled)
        }
    }

    /**
     * finish takes this screen off the back stack, so back from home does not return to
     * onboarding.
     */
    override fun openHome() {
        startActivity(Intent(this, HomeActivity::class.java))
        finish()
    }

    /**
     * The EULA flag is passed on every call, including when an existing instance is reused.
     */
    override fun showVerification(isEulaRequired: Boolean) {
        if (verificationFragment == null) {
            verificationFragment = VerificationFragment.newInstance()
        }

        verificationFragment?.let { frag ->
            frag.setEulaRequired(isEulaRequired)
            FragmentHelper.replaceFragmentWithSlide(supportFragmentManager, frag, R.id.content_frame, FragmentHelper.SlideDirection.SLIDE_DIRECTION_UP)
        }
    }

    /**
     * Welcome slides down, while the forward screens slide up.
     */
    override fun showWelcome() {
        if (welcomeFragment == null) {
            welcomeFragment = WelcomeFragment.newInstance()
        }
        FragmentHelper.replaceFragmentWithSlide(supportFragmentManager, welcomeFragment!!, R.id.content_frame, FragmentHelper.SlideDirection.SLIDE_DIRECTION_DOWN)
    }

    override fun showSignInError(message: String) {
        if (signInFragment != null && signInFragment!!.isAdded) {
            signInFragment!!.showError(message)
        }
    }

    override fun showVerificationError(errorMessage: String) {
        if (verificationFragment != null && verificationFragment!!.isAdded) {
            verificationFragment!!.showError(errorMessage)
        }
    }

    /**
     * The map of field errors is passed to the registration fragment unchanged.
     */
    override fun showErrors(result: Map<String, List<String>>) {
        if (registrationFragment != null && registrationFragment!!.isAdded) {
            registrationFragment!!.showErrors(result)
        }
    }

    override fun showSignIn() {
        if (signInFragment == null) {
            signInFragment = SignInFragment.newInstance()
        }
        FragmentHelper.replaceFragmentWithSlide(supportFragmentManager, signInFragment!!, R.id.content_frame, FragmentHelper.SlideDirection.SLIDE_DIRECTION_UP)
        // The fields are set after the replace, using values cached by setEmail and setPhone.
        // Either may still be null if that call has not happened yet.
        if (signInFragment != null) {
            signInFragment!!.setEmail(email)
            signInFragment!!.setPhone(phone)
        }
    }

    override fun clearRegistrationForm() {
        if (registrationFragment != null && registrationFragment!!.isAdded) {
            registrationFragment!!.clearForm()
        }
    }

    override fun setEnabledState(isEnabled: Boolean) {
        if (signInFragment != null && signInFragment!!.isAdded) {
            signInFragment!!.setEnabled(isEnabled)
        }
    }

    override fun closeEula() {
        // The lookup uses the tag set in showEula. A missing dialog makes this a no-op, so closing
        // twice is harmless.
        val dialog = supportFragmentManager.findFragmentByTag(FRAG_TAG_EULA_DIALOG) as EulaDialogFragment?
        if (dialog != null) {
            FragmentHelper.removeFragment(supportFragmentManager, dialog)
        }
    }

    override fun showRegistration() {
        if (registrationFragment == null) {
            registrationFragment = RegistrationFragment.newInstance()
        }
        FragmentHelper.replaceFragmentWithSlide(supportFragmentManager, registrationFragment!!, R.id.content_frame, FragmentHelper.SlideDirection.SLIDE_DIRECTION_UP)
    }

    override fun resetForm() {
        if (signInFragment != null && signInFragment!!.isAdded) {
            signInFragment!!.resetForm()
        }
    }

    override fun submitTextSignIn(authenticationUser: AuthenticationUser) {
        presenter?.signInByText(authenticationUser)
    }

    override fun onCodeSubmitted(verificationCode: String) {
        presenter?.onCodeEntered(verificationCode = verificationCode)
    }

    override fun submitEmailSignIn(authenticationUser: AuthenticationUser) {
        presenter?.signInByEmail(authenticationUser)
    }

    override fun onViewEula() {
        presenter?.onViewEulaRequested()
    }

    override fun onSignInRequested() {
        presenter?.onSignInRequested()
    }

    override fun setPhone(phone: String) {
        // The value is only kept here and handed to the sign-in fragment's phone field in
        // showSignIn.
        this.phone = phone
    }

    override fun onEulaAccepted(isAccepted: Boolean) {
        presenter?.onEulaChanged(isAccepted)
    }

    override fun showServerError() {
        Toast.makeText(this, R.string.error_server_error, Toast.LENGTH_SHORT).show()
    }

    override fun onEulaDismissed() {
        presenter?.onEulaDismissed()
    }

    override fun setPresenter(presenter: OnboardingListener) {
        this.presenter = presenter
    }

    override fun onHelpRequested() {
        presenter?.onHelpRequested()
    }

    /**
     * Cached like phone and handed to the sign-in fragment's email field only in showSignIn.
     */
    override fun setEmail(email: String) {
        this.email = email
    }

    override fun onEmailRegistrationRequested(user: AuthenticationUser) {
        presenter?.registerByEmail(user)
    }

    override fun onPhoneRegistrationRequested(authenticationUser: AuthenticationUser) {
        presenter?.registerByText(authenticationUser)
    }

    override fun onRegisterRequested() {
        presenter?.onRegisterRequested()
    }

    override fun onBackPressed() {
        // Back is consumed when the presenter handles it. With no presenter, back
        // behaves normally.
        if (!(presenter?.handleBackPress() ?: false)) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val sessionManager = SharedPrefsSessionManager(this)
        // The constructed presenter is not kept here; the presenter field is filled only through
        // setPresenter.
        AuthenticationPresenter(this, sessionManager)

        // The layout is only inflated when no user is signed in. If no presenter has been set,
        // the check is false and the layout is inflated.
        if (!(presenter?.openHomeIfSignedIn() ?: false)) {
            setContentView(R.layout.activity_authentication)
            ButterKnife.bind(this)
        }
    }

    /**
     * The toolbar home button goes through the same presenter-first back handling as the system
     * back key.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
        // Disposes the presenter's work whenever the screen leaves the foreground.
        presenter?.dispose()
    }

    override fun onResume() {
        super.onResume()

        // Fresh instances are made on every resume and the old ones are discarded. The fragment
        // already in the frame then takes its field back, so view calls reach the visible fragment
        // and not an unattached copy.
        welcomeFragment = WelcomeFragment.newInstance()
        signInFragment = SignInFragment.newInstance()
        registrationFragment = RegistrationFragment.newInstance()
        verificationFragment = VerificationFragment.newInstance()

        val activeFragment = supportFragmentManager.findFragmentById(R.id.content_frame)

        if (activeFragment != null) {
            // Reuse the fragment restored by the fragment manager
            when (activeFragment) {
                is WelcomeFragment -> welcomeFragment = activeFragment
                is SignInFragment -> signInFragment = activeFragment
                is RegistrationFragment -> registrationFragment = activeFragment
                is VerificationFragment -> verificationFragment = activeFragment
            }
        } else {
            // An empty frame means a first launch, so the flow starts on welcome, added without
            // the slide used by later replaces.
            FragmentHelper.addFragment(supportFragmentManager, welcomeFragment!!, R.id.content_frame)
        }
    }
}
