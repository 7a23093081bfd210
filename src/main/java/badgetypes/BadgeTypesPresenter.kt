package badgetypes

import app.badgeapplication.view.BadgeApplicationView
import base.BasePresenter
import com.lanvinor.virtualbadge.data.badgeapplication.BadgeType

/** The badge-type step: shows the organization's badge types and hands the one picked to the application. */
class BadgeTypesPresenter(private val view: BadgeTypesFragment, private val controller: BadgeApplicationView) : BasePresenter {

    init {
        view.setPresenter(this)
    }

    fun setBadgeTypes(badgeTypes: List<BadgeType>) {
        view.showBadgeTypes(badgeTypes)
    }

    fun onBadgeTypeSelected(badgeType: BadgeType) {
        controller.showBadgeType(badgeType)
    }
}
