package badge.ui

import base.BaseView
import com.lanvinor.virtualbadge.data.Badge

/** The badge screen, as its presenter drives it. */
interface BadgeView : BaseView<BadgeContract> {
    fun showProgress()

    fun hideProgress()

    fun showBadge(badge: Badge)

    fun clearBadge()

    fun showLoadError()

    fun startBiometricAuth()

    fun showCheckoutDialog()
}
