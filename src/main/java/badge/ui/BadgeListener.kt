package badge.ui

import com.lanvinor.virtualbadge.data.Badge
import com.lanvinor.virtualbadge.data.SelfCheckin

/** The screen hosting the badge: what the badge presenter hands on to it. */
interface BadgeListener {
    fun setCurrentSelfCheckin(checkin: SelfCheckin?)

    fun payForBadge(badge: Badge)

    fun onBadgeShown(badge: Badge)

    fun onBadgeBound(badge: Badge)

    fun onSelfCheckout(selfCheckin: SelfCheckin)

    fun onChangeBadgeRequested()
}
