/*
 * Holds the organization, badge type and photo for one credentials step and drives a
 * BadgeCredentialsView with them. setBadgeData must run before onViewAttached, which otherwise
 * only logs an error. On attach, it subscribes to two view streams on the main thread: each
 * emitted credential starts an image pick, and each returned image is added to the view. Submit
 * stays enabled only while every credential from the view is valid, and this is rechecked when
 * images arrive and when credentials change. Subscriptions share one CompositeDisposable that
 * onDetach clears.
 */
package app.badge.credentials

import app.badge.support.ErrorLogger
import app.badgeapplication.view.BadgeApplicationView
import extensions.isTrue
import com.lanvinor.virtualbadge.data.badgeapplication.BadgeType
import com.lanvinor.virtualbadge.data.badgeapplication.Organization
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import java.io.File
import java.util.UUID

class BadgeCredentialsPresenterImpl(private val badgeCredentialsView: BadgeCredentialsView, private val controller: BadgeApplicationView) : BadgeCredentialsPresenter {

    private var organization: Organization? = null
    private var badgeType: BadgeType? = null
    private var badgePhotoFile: File? = null

    private val disposables = CompositeDisposable()

    /**
     * The view receives this presenter as soon as it is constructed, before any badge data is set.
     */
    init {
        badgeCredentialsView.setPresenter(this)
    }

    private fun updateSubmitState() {
        badgeCredentialsView.setSubmitEnabled(hasValidCredentials())
    }

    override fun getOrganizationName(): String {
        return organization?.name ?: ""
    }

    override fun getBadgeTypeName(): String {
        return badgeType?.name ?: ""
    }

    override fun getBadgePhotoFile(): File? {
        return badgePhotoFile
    }

    /**
     * Needs both the organization's credentials flag and a non-empty credential list on the badge
     * type.
     */
    override fun requiresCredentials(): Boolean {
        return organization?.hasCredentialsFeature.isTrue() && badgeType?.credentials?.isNotEmpty().isTrue()
    }

    override fun onViewAttached() {
        badgeType.let { badgeType ->
            if (badgeType == null) {
                // Without setBadgeData first, the view gets no badge type and no stream is
                // subscribed.
                ErrorLogger.logError("BadgeType in BadgeCredentialsPresenter was null")
            } else {
                badgeCredentialsView.setBadgeType(badgeType)
                updateSubmitState()

                // doOnSubscribe puts each subscription into disposables so onDetach can cancel it;
                // stream errors are rethrown from onError.
                badgeCredentialsView.observeCredentials()
                    .doOnSubscribe { disposables += it }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(onError = { throw it }, onNext = { credential ->
                        // Each picked image gets a fresh id
                        val imageUuid = UUID.randomUUID().toString()
                        badgeCredentialsView.pickCredentialImage(CredentialImage(credential.id, imageUuid))
                    })

                // Adding an image can change whether credentials are valid, so submit state is
                // recomputed after each one.
                badgeCredentialsView.observeCredentialImages()
                    .doOnSubscribe { disposables += it }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(onError = { throw it }, onNext = { credentialImage ->
                        badgeCredentialsView.addCredentialImage(credentialImage)
                        updateSubmitState()
                    })
            }
        }
    }

    override fun onDetach() {
        // clear() leaves the container usable, so a later attach subscribes afresh.
        disposables.clear()
    }

    override fun onCredentialsChanged() {
        updateSubmitState()
    }

    override fun submitCredentials() {
        if (badgeType != null) {
            controller.submitApplication(badgeType!!, badgeCredentialsView.getUserCredentials())
        } else {
            ErrorLogger.logError("badgeType was null when onSubmitClick was called")
        }
    }

    fun setSubmitEnabled(enabled: Boolean) {
        // Submit is enabled only when enabled is true and every credential is valid.
        badgeCredentialsView.setSubmitEnabled(enabled && hasValidCredentials())
    }

    /**
     * Replaces all step data and empties any credentials already entered in the view.
     */
    override fun setBadgeData(organization: Organization, badgeType: BadgeType, badgePhotoFile: File) {
        this.organization = organization
        this.badgeType = badgeType
        setBadgePhotoFile(badgePhotoFile)
        badgeCredentialsView.clearCredentials()
    }

    override fun setBadgePhotoFile(file: File?) {
        badgePhotoFile = file
    }

    /**
     * Uses all, which is true on an empty list, so a badge type with zero user credentials enables
     * submit.
     */
    private fun hasValidCredentials(): Boolean {
        return badgeCredentialsView.getUserCredentials().all { it.valid() }
    }

    companion object
}
