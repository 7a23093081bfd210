/*
 * Declares what a credential detail screen asks of its presenter: lifecycle, approve, reject and
 * choosing an expiration date.
 */
package app.credential

import base.BasePresenter
import org.joda.time.DateTime

interface CredentialDetailsPresenter : BasePresenter {
    fun onStart()
    fun onStop()
    fun approve()
    fun reject(reason: String)
    fun setExpirationDate(expirationDate: DateTime)
    fun onExpirationDateClick()
}
