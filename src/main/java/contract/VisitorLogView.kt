package contract

import base.BaseView
import com.lanvinor.virtualbadge.data.Checkin
import io.reactivex.Observable

/** The list of visitors checked in at a site, with its search field. */
interface VisitorLogView : BaseView<VisitorLogPresenter> {
    fun setRefreshing(pullToRefresh: Boolean)

    fun searchQueryChanges(): Observable<CharSequence>

    fun showSiteName(siteName: String)

    fun showVisitorCount(visitorCount: Int)

    fun showCheckins(checkins: List<Checkin>)

    fun showLoadError()

    fun hideLoadError()

    fun clearSearch()
}
