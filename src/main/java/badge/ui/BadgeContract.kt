package badge.ui

import base.BasePresenter
import com.lanvinor.virtualbadge.data.Badge
import com.lanvinor.virtualbadge.data.SelfCheckin

/** The badge screen's presenter, as its fragment and the home screen call it. */
interface BadgeContract : BasePresenter {
    fun observeBadges()

    fun dispose()

    fun onBadgeUpdated(badge: Badge)

    fun onBadgeEdited(badge: Badge)

    fun onCheckin(checkin: SelfCheckin?)

    fun onBadgeDeleted(badge: Badge)

    fun onBadgeSelected(badge: Badge)

    fun onSelfCheckinResult(selfCheckin: SelfCheckin)
}
