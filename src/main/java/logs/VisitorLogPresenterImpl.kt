/*
 * Keeps the last check-in list fetched for one site and redraws a name filter over it when either
 * the list or the search text changes. subscribe comes first: it shows the site name, starts
 * listening to search changes and calls refresh. refresh fetches on the io scheduler and delivers
 * on the main thread. Both streams share one CompositeDisposable, so unsubscribe stops them
 * together. changeSite empties the search before the navigator opens site selection.
 */
package logs

import com.lanvinor.virtualbadge.data.Checkin
import contract.VisitorLogPresenter
import contract.VisitorLogView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import visitors.VisitorApi
import contracts.VisitorLogNavigator

/** Loads the visitors checked in at one site, filters them by the search text and opens one on a tap. */
class VisitorLogPresenterImpl(
    private val view: VisitorLogView,
    private val navigator: VisitorLogNavigator,
    private val visitorApi: VisitorApi,
    private val siteId: String?,
    private val siteName: String?,
    private val badgeId: String
) : VisitorLogPresenter {

    private val subscriptions = CompositeDisposable()
    /**
     * The last successful load; a failed refresh leaves it unchanged, so the old list can still be
     * filtered.
     */
    private var checkins: List<Checkin> = emptyList()
    /**
     * Trimmed search text; empty matches every check-in, because every string contains the empty
     * string.
     */
    private var query = ""

    init {
        view.setPresenter(this)
    }

    override fun subscribe() {
        view.showSiteName(siteName.orEmpty())
        subscriptions.add(view.searchQueryChanges().subscribe { text ->
            query = text.toString().trim()
            showFilteredCheckins()
        })
        refresh()
    }

    override fun unsubscribe() {
        subscriptions.clear()
    }

    override fun refresh() {
        view.hideLoadError()
        view.setRefreshing(true)
        subscriptions.add(visitorApi.getCheckins(badgeId, siteId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ loaded ->
                view.setRefreshing(false)
                checkins = loaded
                // The count covers every loaded check-in, not only the ones the filter lets
                // through.
                view.showVisitorCount(loaded.size)
                showFilteredCheckins()
            }, {
                view.setRefreshing(false)
                view.showLoadError()
            }))
    }

    private fun showFilteredCheckins() {
        // A null name becomes empty, so with query "ann" it is hidden, while "Anna" and "JOANNE"
        // both match because case is ignored.
        view.showCheckins(checkins.filter { it.name.orEmpty().contains(query, ignoreCase = true) })
    }

    override fun onCheckinClick(checkin: Checkin) {
        navigator.showCheckinDetails(checkin)
    }

    override fun changeSite() {
        view.clearSearch()
        navigator.showSiteSelect()
    }
}
