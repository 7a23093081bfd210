package contracts

import com.lanvinor.virtualbadge.data.Checkin
import location.LocationController

/** The visitor log's host screen: moves between its steps and gives the location for check-ins. */
interface VisitorLogNavigator : LocationController {
    fun hideFab()

    fun showFab()

    fun showCurrentSite()

    fun showSiteSelect()

    fun showCheckinDetails(checkin: Checkin)

    fun getCurrentSiteName(): String?
}
