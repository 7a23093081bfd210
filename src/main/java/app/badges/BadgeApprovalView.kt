/*
 * Screen operations the badge approval presenter drives: loading indicator, badge list, single
 * badge detail and error.
 */
package app.badges

import base.BaseView
import com.lanvinor.virtualbadge.data.Badge

interface BadgeApprovalView : BaseView<BadgeApprovalPresenter> {
    fun showError()
    fun showBadge(badge: Badge)
    fun hideLoading()
    fun showLoading()
    fun showBadges(badges: List<Badge>)
}
