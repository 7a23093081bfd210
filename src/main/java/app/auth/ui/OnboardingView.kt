package app.auth.ui

import base.BaseView

/**
 * Display operations for the onboarding screens; getCurrentFragment tells callers which
 * CurrentFragment screen is active.
 */
interface OnboardingView : BaseView<OnboardingListener> {
    fun setLoading(isLoading: Boolean)
    val currentFragment: CurrentFragment
    fun showWelcome()
    fun setSubmitEnabledState(isEnabled: Boolean)
    fun showSignIn()
    fun setEulaVisible(isVisible: Boolean)
    fun showRegistration()
    fun showCode(code: String)
    fun showMessage(message: String)
    fun showTitle(title: String)
    fun showErrors(errors: Map<String, List<String>>)
    fun hideKeyboard()
    fun showProgress()
    fun hideProgress()
    fun setEmail(email: String)
    fun setEnabledState(isEnabled: Boolean)
    fun showVerification()
    fun navigateBack()
    fun resetForm()
}
