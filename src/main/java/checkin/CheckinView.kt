/*
 * Each setter fills one field of the check-in details screen. The presenter decides what is shown
 * and passes nullable text where a field may be missing: photo, phone and birth date.
 */
package checkin

import base.BaseView

/** The details of one visitor's check-in, with a check-out button. */
interface CheckinView : BaseView<CheckinPresenter> {
    /**
     * True while a check-out request runs.
     */
    fun setLoading(active: Boolean)

    fun setLocation(locationString: String)

    fun setCheckedInAtTimeAgo(text: String)

    fun setCheckedInAtDate(text: String)

    fun disableCheckout()

    fun enableCheckout()

    /**
     * Receives null when the check-in has no photo URL or an empty one.
     */
    fun loadPhoto(uri: String?)

    fun setPhone(text: String?)

    fun setBirthDate(text: String?)

    fun showNetworkError()

    fun setTitle(text: String)

    fun setOrganization(text: String)

    fun setVisitorName(text: String)

    fun setTitleVisible(visible: Boolean)

    fun setOrganizationVisible(visible: Boolean)

    /**
     * The presenter always sets this and setNoBadgeNumberVisible to opposite values.
     */
    fun setBadgeNumberVisible(visible: Boolean)

    fun setNoBadgeNumberVisible(visible: Boolean)

    fun setBadgeNumber(text: String)

    fun hideSnackbar()
}
