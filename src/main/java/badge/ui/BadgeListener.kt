package badge.ui

import com.lanvinor.virtualbadge.data.Badge
import com.lanvinor.virtualbadge.data.SelfCheckin

/** The screen hosting the badge: what the badge presenter hands on to it. */
interface BadgeListener {
    fun onCheckin(checkin: SelfCheckin?)

    fun onBadgeSelected(badge: Badge)

    fun onBadgeEdited(badge: Badge)

    fun onBadgeDeleted(badge: Badge)

    fun onSelfCheckout(selfCheckin: SelfCheckin)

    fun onChangeBadgeRequested()
}
