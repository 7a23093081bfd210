/*
 * Declares what the credential presenter drives on screen: the credential, the expiration date
 * picker and chosen date, approval and rejection results, and a warning when an expiring
 * credential has no date.
 */
package app.credential

import com.lanvinor.virtualbadge.data.Badge
import base.BaseView
import org.joda.time.DateTime

interface CredentialView : BaseView<CredentialDetailsPresenter> {
    fun showCredential(credential: Badge.UserCredential)
    fun showExpirationDatePicker(expirationDate: DateTime?)
    fun showSelectedExpirationDate(expirationDate: DateTime?)
    fun onApproved(credentialId: String)
    fun onRejected(credentialId: String)
    fun showExpirationWarning()
}
