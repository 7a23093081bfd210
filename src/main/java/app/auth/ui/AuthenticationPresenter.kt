/*
 * Drives the onboarding screens: the view forwards user actions here, and the presenter calls the
 * authentication service through Rx and pushes results back onto the view on the main thread. A
 * successful sign-in or registration stores the server's request id and shows verification.
 * onCodeEntered then sends that id with the typed code, and on success stores the returned user
 * and opens home. Every subscription goes into one composite, so the view can cancel calls in
 * flight.
 */
package app.auth.ui

import app.auth.service.AuthenticationService
import app.auth.service.AuthenticationUser
import app.auth.service.RegistrationRequest
import app.auth.service.SignInRequest
import app.network.ApiClient
import app.network.ErrorBody
import app.network.RegistrationErrorBody
import com.lanvinor.virtualbadge.data.SessionManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import java.io.IOException
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.HttpException

class AuthenticationPresenter(private val authenticationView: OnboardingView, private val sessionManager: SessionManager)
    : OnboardingListener {

    /**
     * Built from the shared ApiClient client, which also supplies the error converters below, so
     * error bodies are parsed with the same converter setup as responses.
     */
    private val authenticationService = ApiClient.getClient().create(AuthenticationService::class.java)

    private val disposables: CompositeDisposable = CompositeDisposable()

    /**
     * Holds the id from the latest successful sign-in or registration, overwritten by each new
     * success and never cleared. onCodeEntered needs it, so verification must follow one of those
     * successes.
     */
    private var pendingRequestId: String? = null

    /**
     * Set by onViewEulaRequested and cleared by onEulaDismissed. handleBackPress reads it to
     * decide whether the verification screen may be shown again.
     */
    private var isEulaOpen: Boolean = false

    /**
     * Shared by the sign-in and verification error handlers to read the message from a failed
     * call's body.
     */
    private val signInErrorConverter: Converter<ResponseBody, ErrorBody> = ApiClient
            .getClient()
            .responseBodyConverter(ErrorBody::class.java, arrayOf())

    private val registrationErrorConverter: Converter<ResponseBody, RegistrationErrorBody> = ApiClient
            .getClient()
            .responseBodyConverter(RegistrationErrorBody::class.java, arrayOf())

    /**
     * Runs once at construction, so the view must accept calls before this object exists; missing
     * saved contact details prefill empty strings.
     */
    init {
        authenticationView.setPresenter(this)
        authenticationView.setEmail(sessionManager.signInEmail.orEmpty())
        authenticationView.setPhone(sessionManager.signInPhoneNumber.orEmpty())
    }

    /**
     * Sends one sign-in request. The form is disabled at subscribe time and re-enabled on both
     * success and error, so a failed call never leaves it locked. The type string is passed
     * through unchanged in SignInRequest.
     */
    private fun requestSignIn(user: AuthenticationUser, type: String) {
        val request = authenticationService.signIn(SignInRequest(user, type))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    // Registering the subscription lets dispose cancel it if the view pauses
                    // before the response arrives.
                    disposables += it
                }
                .doOnSubscribe {
                    authenticationView.setEnabledState(false)
                }

        // The request id is kept for onCodeEntered, and eulaRequired decides what the verification
        // screen asks for.
        request.subscribeBy(
                onNext = { response ->
                    this.pendingRequestId = response.requestId
                    authenticationView.resetForm()
                    authenticationView.setEnabledState(true)
                    authenticationView.showVerification(response.eulaRequired)
                },
                onError = { throwable ->
                    authenticationView.setEnabledState(true)

                    when (throwable) {
                        is HttpException -> {
                            // A null Retrofit response yields null and falls to the server error
                            // below. An unreadable body shows the server error, and
                            // return@subscribeBy ends the handler so only one message appears.
                            val errorBody = throwable.response()?.let {
                                try {
                                    signInErrorConverter.convert(it.errorBody()!!)
                                } catch (e: IOException) {
                                    authenticationView.showServerError()
                                    return@subscribeBy
                                }
                            }
                            if (errorBody != null) {
                                authenticationView.showSignInError(errorBody.message)
                            } else {
                                authenticationView.showServerError()
                            }
                        }
                    }
                }
        )
    }

    /**
     * Mirrors requestSignIn for registration, but toggles a loading indicator instead of the
     * enabled state and reports errors per field.
     */
    private fun requestRegistration(user: AuthenticationUser, type: String) {
        val request = authenticationService.register(RegistrationRequest(user, type))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    disposables += it
                }
                .doOnSubscribe {
                    // Loading is set on subscribe and cleared on both success and error.
                    authenticationView.setLoading(true)
                }

        request.subscribeBy(
                onNext = { response ->
                    this.pendingRequestId = response.requestId
                    authenticationView.clearRegistrationForm()
                    authenticationView.setLoading(false)
                    authenticationView.showVerification(response.eulaRequired)
                },
                onError = { throwable ->
                    authenticationView.setLoading(false)

                    when (throwable) {
                        is HttpException -> {
                            val response = throwable.response()
                            if (response == null) {
                                authenticationView.showServerError()
                            } else {
                                // The try yields the parsed errors, or null after an unreadable
                                // body has already shown the server error. Null from either path
                                // skips showErrors.
                                val errors = try {
                                    registrationErrorConverter.convert(response.errorBody()!!)?.errors
                                } catch (e: IOException) {
                                    authenticationView.showServerError()
                                    null
                                }

                                if (errors != null) {
                                    authenticationView.showErrors(errors)
                                }
                            }
                        }
                    }
                }
        )
    }

    override fun onRegisterRequested() {
        authenticationView.showRegistration()
    }

    /**
     * Sign-in with type "text"; signInByEmail uses "email".
     */
    override fun signInByText(user: AuthenticationUser) {
        requestSignIn(user, "text")
    }

    /**
     * Registration with type "email"; registerByText uses "text".
     */
    override fun registerByEmail(user: AuthenticationUser) {
        requestRegistration(user, "email")
    }

    override fun onSignInRequested() {
        authenticationView.showSignIn()
    }

    /**
     * Submit follows the checkbox, so unchecking the EULA disables it again.
     */
    override fun onEulaChanged(accepted: Boolean) {
        authenticationView.setSubmitEnabledState(accepted)
    }

    override fun registerByText(user: AuthenticationUser) {
        requestRegistration(user, "text")
    }

    override fun signInByEmail(user: AuthenticationUser) {
        requestSignIn(user, "email")
    }

    override fun onHelpRequested() {
        authenticationView.showWelcome()
    }

    /**
     * Cancels the requests still in flight. The view calls this on every pause, so the composite is
     * cleared, not disposed, and later requests still run.
     */
    override fun dispose() {
        disposables.clear()
    }

    /**
     * The non-null assertion means this must come after a successful sign-in or registration. On
     * success the returned user becomes the session's current user before home opens.
     */
    override fun onCodeEntered(verificationCode: String) {
        // Here the subscription is added before observeOn. doOnSubscribe runs at subscribe time
        // either way, so dispose still cancels it.
        val request = authenticationService.verify(this.pendingRequestId!!, verificationCode)
                .doOnSubscribe { disposable ->
                    disposables += disposable
                }
                .observeOn(AndroidSchedulers.mainThread())

        request.subscribeBy(
                onNext = { response ->
                    sessionManager.currentUser = response.user
                    authenticationView.openHome()
                },
                onError = { throwable ->
                    when (throwable) {
                        is HttpException -> {
                            // Parses the error like requestSignIn with the same converter, but the
                            // message goes to the code field.
                            val errorBody = throwable.response()?.let {
                                try {
                                    signInErrorConverter.convert(it.errorBody()!!)
                                } catch (e: IOException) {
                                    authenticationView.showServerError()

                                    return@subscribeBy
                                }
                            }
                            if (errorBody != null) {
                                // Verification errors show on the code field, not on the sign-in
                                // form.
                                authenticationView.showVerificationError(errorBody.message)
                            } else {
                                authenticationView.showServerError()
                            }
                        }
                    }
                }
        )
    }

    /**
     * Setting the flag before showing the dialog makes a back press on verification close the EULA
     * first.
     */
    override fun onViewEulaRequested() {
        isEulaOpen = true
        authenticationView.showEula()
    }

    /**
     * Returns true only when a session exists. As a side effect it also opens the home screen.
     */
    override fun openHomeIfSignedIn(): Boolean {
        if (sessionManager.isSignedIn) {
            authenticationView.openHome()
            return true
        }

        return false
    }

    /**
     * Returns true when the back press was consumed. Sign-in and registration go to welcome, and
     * verification closes the EULA or goes to welcome. Any other screen returns false, leaving the
     * press unhandled here.
     */
    override fun handleBackPress(): Boolean {
        when (authenticationView.currentFragment) {
            CurrentFragment.CURRENT_FRAGMENT_SIGN_IN,
            CurrentFragment.CURRENT_FRAGMENT_REGISTRATION -> {
                authenticationView.showWelcome()
                return true
            }
            CurrentFragment.CURRENT_FRAGMENT_VERIFICATION -> {
                // While the EULA is open, back closes it as its toolbar does and the verification
                // screen shows again. Otherwise the view falls back to the welcome screen.
                if (isEulaOpen) {
                    onEulaDismissed()
                } else {
                    authenticationView.showWelcome()
                }
                return true
            }
            else -> {
                // Do nothing
            }
        }

        return false
    }

    /**
     * Clears the flag together with closing the dialog, so the next back press on verification
     * returns to welcome.
     */
    override fun onEulaDismissed() {
        isEulaOpen = false
        authenticationView.closeEula()
    }
}
