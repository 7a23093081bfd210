/*
 * Loads a badge's sites from the SiteRepository and shows them, or an error, on the main thread,
 * with the view's spinner on while it waits. start and refresh both go through loadSites, which
 * disposes the previous subscription first, so only the latest load reaches the view; stop
 * disposes it. A picked site goes straight to the Listener.
 */
package siteselect

import base.BasePresenter
import base.BaseView
import com.lanvinor.virtualbadge.data.Site
import com.lanvinor.virtualbadge.data.repositories.SiteRepository
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/** Lists the sites of a badge from the local store and hands the one picked to the listener. */
class SiteSelectPresenter(
    private val view: SiteSelectView,
    private val listener: Listener,
    private val siteRepository: SiteRepository,
    private val badgeId: String
) : BasePresenter {

    interface SiteSelectView : BaseView<SiteSelectPresenter> {
        fun showSites(sites: List<Site>)

        fun showError()

        fun setLoading(isLoading: Boolean)
    }

    interface Listener {
        fun onSiteClick(site: Site)
    }

    /**
     * Held so a reload or stop can cancel the load in progress; it is null until the first load.
     */
    private var subscription: Disposable? = null

    init {
        view.setPresenter(this)
    }

    fun start() = loadSites()

    fun stop() {
        subscription?.dispose()
    }

    fun refresh() = loadSites()

    fun selectSite(site: Site) = listener.onSiteClick(site)

    private fun loadSites() {
        subscription?.dispose()
        view.setLoading(true)
        subscription = siteRepository.getSites(badgeId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ sites ->
                view.setLoading(false)
                view.showSites(sites)
            }, {
                view.setLoading(false)
                view.showError()
            })
    }
}
