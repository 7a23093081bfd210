/*
 * ChangeBadgePresenter calls showLoading first, then hideLoading with either showBadges or
 * showError.
 */
package changebadge

import base.BaseView
import com.lanvinor.virtualbadge.data.Badge

/** The badge picker screen. */
interface ChangeBadgeView : BaseView<ChangeBadgePresenter> {
    fun showLoading()

    fun hideLoading()

    fun showBadges(badges: List<Badge>)

    fun showError()
}
