/*
 * Loads one user credential of a badge from the credential service, shows it, and sends approve or
 * reject requests for it, with results handled on the main thread. onStart loads the credential
 * and caches it with its expiration date. Approve, reject and the date picker do nothing until
 * that load has succeeded. Each request's disposable joins one CompositeDisposable, which onStop
 * clears. Errors are only printed and the view is not told.
 */
package app.credential

import app.credential.api.CredentialApproveRequest
import app.credential.api.CredentialRejectRequest
import app.credential.api.CredentialService
import com.lanvinor.virtualbadge.data.Badge
import dates.ServerDateTimeFormat
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import org.joda.time.DateTime

class CredentialPresenter(
    private val view: CredentialView,
    private val userCredentialId: String,
    private val currentBadgeId: String,
    private val credentialApi: CredentialService
) : CredentialDetailsPresenter {

    private var userCredential: Badge.UserCredential? = null

    /**
     * Begins as the loaded credential's date; setExpirationDate overwrites it, and approve sends
     * it.
     */
    private var expirationDate: DateTime? = null

    private val subscriptions = CompositeDisposable()

    /**
     * Registers with the view during construction, so the view holds the presenter before onStart
     * runs.
     */
    init {
        view.setPresenter(this)
    }

    override fun onStart() {
        loadUserCredential()
    }

    override fun onStop() {
        // clear() disposes the pending load, approve and reject calls but leaves the container
        // usable for the next start, which loads again.
        subscriptions.clear()
    }

    private fun loadUserCredential() {
        credentialApi.getUserCredential(currentBadgeId, userCredentialId)
            .doOnSubscribe { subscriptions += it }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onSuccess = { response ->
                userCredential = response.userCredential

                userCredential?.let {
                    // Each start reloads, so a date picked before onStop is replaced by the
                    // server's value.
                    expirationDate = it.expirationDate
                    view.showCredential(it)
                }
            }, onError = { it.printStackTrace() })
    }

    override fun onExpirationDateClick() {
        userCredential?.let {
            // The picker opens only for credentials that expire and starts from the credential's
            // own date, not from one picked earlier.
            if (it.expires) {
                view.showExpirationDatePicker(it.expirationDate)
            }
        }
    }

    override fun approve() {
        // An expiring credential needs a date first; for example, expires true with no date shows
        // the warning and sends nothing.
        if (expirationDate == null && userCredential?.expires == true) {
            view.showExpirationWarning()
            return
        }

        userCredential?.let { credential ->
            expirationDate?.let {
                // The date is sent as text formatted by the shared ServerDateTimeFormat.
                val formattedDate = ServerDateTimeFormat.format(it)
                val approveRequest =
                    CredentialApproveRequest(expirationDateString = formattedDate)

                // The subscription joins subscriptions as it starts, so onStop cancels a pending
                // approval and onApproved is then not called.
                credentialApi.approve(
                    currentBadgeId,
                    credential.id,
                    approveRequest
                )
                    .doOnSubscribe { addSubscription(it) }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(
                        onSuccess = {
                            view.onApproved(credential.id)
                        },
                        onError = { error ->
                            error.printStackTrace()
                        }
                    )
            } ?: run {
                // Reached only when no date is stored, which the check above allows only for
                // credentials that do not expire.
                val approveRequest = CredentialApproveRequest(expirationDateString = "")

                credentialApi.approve(
                    currentBadgeId,
                    credential.id,
                    approveRequest
                )
                    .doOnSubscribe { addSubscription(it) }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(
                        onSuccess = {
                            view.onApproved(credential.id)
                        },
                        onError = { error ->
                            error.printStackTrace()
                        }
                    )
            }
        }
    }

    /**
     * Rejection has no date check; the reason is sent as given, and nothing is sent if no
     * credential is loaded.
     */
    override fun reject(reason: String) {
        val rejectRequest = CredentialRejectRequest(
            reason = reason
        )

        userCredential?.let { credential ->
            credentialApi.reject(
                currentBadgeId,
                credential.id,
                rejectRequest
            )
                .doOnSubscribe { addSubscription(it) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onSuccess = {
                        view.onRejected(credential.id)
                    },
                    onError = { error ->
                        error.printStackTrace()
                    }
                )
        }
    }

    private fun addSubscription(disposable: Disposable) {
        subscriptions += disposable
    }

    /**
     * Stores the picked date without checking that the credential expires, and echoes it to the
     * view.
     */
    override fun setExpirationDate(expirationDate: DateTime) {
        this.expirationDate = expirationDate
        view.showSelectedExpirationDate(expirationDate)
    }
}
