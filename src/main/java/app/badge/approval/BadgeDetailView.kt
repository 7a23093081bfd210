package app.badge.approval

import base.BaseView
import com.lanvinor.virtualbadge.data.Badge
import org.joda.time.DateTime

/**
 * Presenter-driven screen updates; showExpiryDatePicker receives null when neither the badge nor
 * the presenter holds an expiry.
 */
interface BadgeDetailView : BaseView<BadgeDetailPresenter> {
    fun showBadge(badge: Badge)
    fun showError(errorMessage: String)
    fun showExpiryDatePicker(expiryDate: DateTime?)
    fun showExpiresAt(expiresAt: DateTime)
    fun showMissingExpiry()
    fun showUserCredential(userCredentialId: String)
    fun showNoUserCredential()
    fun showCredentials()
    fun onApproved()
    fun onRejected()
    fun onDeactivated()
}
