/*
 * Names the four onboarding screens, one per value, for tracking which shows.
 */
package app.auth.ui

enum class CurrentFragment {
    CURRENT_FRAGMENT_WELCOME,
    CURRENT_FRAGMENT_SIGN_IN,
    CURRENT_FRAGMENT_REGISTRATION,
    CURRENT_FRAGMENT_VERIFICATION
}
