package badge.ui

import base.BasePresenter
import com.lanvinor.virtualbadge.data.Badge
import com.lanvinor.virtualbadge.data.SelfCheckin

/** The badge screen's presenter, as its fragment and the home screen call it. */
interface BadgeContract : BasePresenter {
    fun observeBadges()

    fun dispose()

    fun onBiometricAuthRequired(badge: Badge)

    fun onBadgeShown(badge: Badge)

    fun setCurrentSelfCheckin(checkin: SelfCheckin?)

    fun onBadgeBound(badge: Badge)

    fun payForBadge(badge: Badge)

    fun onSelfCheckout(selfCheckin: SelfCheckin)
}
