/*
 * Drives the badge detail screen by loading one organization badge through BadgeService, keeping
 * it together with a chosen expiry, and turning view actions into approve, reject and deactivate
 * requests. Each request puts its disposable into one shared CompositeDisposable, is observed on
 * the Android main thread and reports back through BadgeDetailView callbacks. loadBadge has to
 * succeed first, because approve, reject and deactivate return early while no badge is held. Load
 * failures reach the view through showError, while failures of the other three requests are only
 * printed.
 */
package app.badge.approval

import app.api.BadgeService
import app.badge.api.RejectRequest
import app.network.ApiClient
import app.network.ErrorBody
import com.lanvinor.virtualbadge.data.Badge
import com.lanvinor.virtualbadge.data.SessionManager
import dates.ServerDateTimeFormat
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import org.joda.time.DateTime

class BadgeDetailPresenterImpl(
    badgeView: BadgeDetailView,
    private val sessionManager: SessionManager,
    private val badgeId: String
) : BadgeDetailPresenter {
    val view: BadgeDetailView = badgeView
    /**
     * Null until loadBadge succeeds, and approve, reject and deactivate silently do nothing while
     * it is null.
     */
    private var badge: Badge? = null
    /**
     * The expiry sent with approve, set by setExpiresAt and replaced with one year ahead by each
     * successful load.
     */
    private var expiresAt: DateTime? = null
    /**
     * Holds every in-flight request so that dispose can cancel them together.
     */
    private val disposables = CompositeDisposable()

    /**
     * Kotlin runs initialisers in declaration order, so this block runs before badgeApi and
     * errorConverter exist, and the view must not call presenter methods from inside setPresenter.
     */
    init {
        badgeView.setPresenter(this)
    }

    /**
     * The !! makes construction throw NullPointerException when the session has no authentication
     * token.
     */
    private val badgeApi = ApiClient.getClient(sessionManager.authenticationToken!!).create(BadgeService::class.java)
    /**
     * Converts error response bodies into ErrorBody for messages.
     */
    private val errorConverter = ApiClient.getClient(sessionManager.authenticationToken!!)
        .responseBodyConverter<ErrorBody>(ErrorBody::class.java, arrayOfNulls<Annotation>(0))

    override fun deactivate() {
        val badge = badge ?: return
        badgeApi.deactivateBadge(badge.id, sessionManager.currentBadgeId)
            .doOnSubscribe { disposables += it }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = DeactivateErrorHandler,
                onNext = { view.onDeactivated() }
            )
    }

    override fun requestExpiryDate() {
        // An expiry stored on the badge wins over one picked in this session, and the picker gets
        // null when neither exists.
        val expiryDate = badge?.expiresAt ?: expiresAt
        view.showExpiryDatePicker(expiryDate)
    }

    override fun approve() {
        val expiresAt = expiresAt
        // Checked before the badge, so a missing expiry is reported even when no badge has loaded
        // yet.
        if (expiresAt == null) {
            view.showMissingExpiry()
            return
        }

        val badge = badge ?: return
        // The expiry goes into the request as a string in the server's date-time format.
        val expiryString = ServerDateTimeFormat.format(expiresAt)
        badgeApi.approveBadge(badge.id, sessionManager.currentBadgeId, expiryString)
            .doOnSubscribe { disposables += it }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = ApproveErrorHandler,
                onNext = { view.onApproved() }
            )
    }

    override fun reject(rejectReason: String) {
        val badge = badge ?: return
        val reason = RejectRequest(rejectReason)
        badgeApi.rejectBadge(sessionManager.currentBadgeId, badge.id, reason)
            .doOnSubscribe { disposables += it }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = RejectErrorHandler,
                onNext = { view.onRejected() }
            )
    }

    override fun setExpiresAt(expiresAt: DateTime) {
        this.expiresAt = expiresAt
        view.showExpiresAt(expiresAt)
    }

    override fun selectCredential(credential: Badge.Credential) {
        val userCredential = credential.userCredential
        if (userCredential != null) {
            view.showUserCredential(userCredential.id)
        } else {
            view.showNoUserCredential()
        }
    }

    override fun loadBadge() {
        // Subscribed with onSuccess and given a Retrofit Response, so a non-2xx HTTP reply arrives
        // as a success and is handled by the else branch, while onError only sees failures such as
        // network errors.
        badgeApi.organizationBadge(sessionManager.currentBadgeId, badgeId)
            .doOnSubscribe { disposables += it }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { throwable ->
                    LoadErrorHandler(throwable)
                    view.showError(throwable.message ?: "Unknown Error")
                },
                onSuccess = { response ->
                    val badgeResponse = response.body()
                    val badge = badgeResponse?.badge
                    if (response.isSuccessful && badge != null) {
                        this.badge = badge
                        // Replaces any expiry chosen before the load with a year from now, the date
                        // that showBadge shows.
                        expiresAt = DateTime().plusYears(1)
                        view.showBadge(badge)
                    } else {
                        // Use the parsed error body when there is one, otherwise the HTTP status message
                        val errorBody = response.errorBody()
                        val errorMessage = if (errorBody != null) {
                            // An error body that converts to no message falls through to "Unknown
                            // Error" below.
                            errorConverter.convert(errorBody)?.message
                        } else {
                            response.message()
                        }

                        view.showError(errorMessage ?: "Unknown Error")
                    }
                }
            )
    }

    override fun showCredentials() {
        view.showCredentials()
    }

    override fun dispose() {
        // clear disposes pending requests but keeps the container usable, so requests started
        // afterwards are still tracked.
        disposables.clear()
    }

    /**
     * Approve, deactivate and reject failures are only printed, and the view gets no callback for
     * them.
     */
    private object ApproveErrorHandler : Function1<Throwable, Unit> {
        override fun invoke(throwable: Throwable) {
            throwable.printStackTrace()
        }
    }

    private object DeactivateErrorHandler : Function1<Throwable, Unit> {
        override fun invoke(throwable: Throwable) {
            throwable.printStackTrace()
        }
    }

    private object RejectErrorHandler : Function1<Throwable, Unit> {
        override fun invoke(throwable: Throwable) {
            throwable.printStackTrace()
        }
    }

    /**
     * Logs load failures; loadBadge also shows them on the view.
     */
    private object LoadErrorHandler : Function1<Throwable, Unit> {
        override fun invoke(throwable: Throwable) {
            throwable.printStackTrace()
        }
    }

    companion object
}
