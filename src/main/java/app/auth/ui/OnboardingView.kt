/*
 * Display operations the presenter drives on the onboarding screen: switching among welcome,
 * sign-in, registration and verification, showing errors and the EULA, toggling loading and
 * enabled states, and filling in phone or email. The view also reports which screen is current
 * through currentFragment.
 */
package app.auth.ui

import base.BaseView

interface OnboardingView : BaseView<OnboardingListener> {
    fun setLoading(isLoading: Boolean)
    val currentFragment: CurrentFragment
    fun showEula()
    fun setSubmitEnabledState(isEnabled: Boolean)
    fun openHome()
    fun showVerification(isEulaRequired: Boolean)
    fun showWelcome()
    fun setPhone(phone: String)
    fun showSignInError(message: String)
    fun showVerificationError(message: String)
    /**
     * Errors come as a map from a key to that key's list of messages, so one key can carry several
     * messages.
     */
    fun showErrors(errors: Map<String, List<String>>)
    fun showServerError()
    fun showSignIn()
    fun clearRegistrationForm()
    fun setEmail(email: String)
    fun setEnabledState(isEnabled: Boolean)
    fun closeEula()
    fun showRegistration()
    fun resetForm()
}
