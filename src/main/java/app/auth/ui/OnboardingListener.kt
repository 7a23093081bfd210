package app.auth.ui

import base.BasePresenter
import app.auth.service.AuthenticationUser

/**
 * Actions forwarded from the onboarding screens: navigation, verification code entry, EULA
 * acceptance and completion.
 */
interface OnboardingListener : BasePresenter {
    fun openFragment(authenticationUser: AuthenticationUser)
    fun onCodeEntered(verificationCode: String)
    fun openSignIn(authenticationUser: AuthenticationUser)
    fun onViewEulaRequested()
    fun onSignInRequested()
    fun onEulaChanged(isAccepted: Boolean)
    fun isEulaAccepted(): Boolean
    fun isRegistering(): Boolean
    fun onHelpRequested()
    fun onFinished()
    fun showDialog(authenticationUser: AuthenticationUser)
    fun replaceFragment(authenticationUser: AuthenticationUser)
    fun onRegisterRequested()
    fun dispose()
}
