package app.credential

import mvp.BaseView
import org.joda.time.DateTime

/**
 * Actions the credential screen forwards to its presenter.
 */
interface CredentialDetailsPresenterView : BaseView {
    fun approve()
    fun reject(reason: String)
    fun setExpirationDate(expirationDate: DateTime)
    fun onExpirationDateClick()
}
