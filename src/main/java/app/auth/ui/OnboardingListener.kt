/*
 * Callbacks that the onboarding screens send to the presenter, which extends BasePresenter:
 * sign-in and registration by email or text, entering a verification code, accepting or viewing
 * the EULA, help, and back navigation. OnboardingView is typed on this interface through BaseView,
 * which links the two.
 */
package app.auth.ui

import base.BasePresenter
import app.auth.service.AuthenticationUser

interface OnboardingListener : BasePresenter {
    fun signInByText(authenticationUser: AuthenticationUser)
    fun onCodeEntered(verificationCode: String)
    fun signInByEmail(authenticationUser: AuthenticationUser)
    fun onViewEulaRequested()
    fun onSignInRequested()
    fun onEulaChanged(isAccepted: Boolean)
    fun openHomeIfSignedIn(): Boolean
    fun handleBackPress(): Boolean
    fun onHelpRequested()
    fun onEulaDismissed()
    fun registerByEmail(authenticationUser: AuthenticationUser)
    fun registerByText(authenticationUser: AuthenticationUser)
    fun onRegisterRequested()
    fun dispose()
}
