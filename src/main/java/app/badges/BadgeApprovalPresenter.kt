/*
 * Contract for the badge approval presenter: loading with optional refresh, filtering, click
 * handling and subscription cleanup.
 */
package app.badges

import base.BasePresenter
import com.lanvinor.virtualbadge.data.Badge

interface BadgeApprovalPresenter : BasePresenter {
    fun loadBadges(forceRefresh: Boolean)
    fun setFilterType(badgeFilterType: BadgeFilterType)
    fun onBadgeClicked(badge: Badge)
    fun onResume()
    fun clearSubscriptions()
}
