/*
 * Loads the organization's badges for the approval screen, caches them, filters them by pending or
 * approved status and delivers the result to the view on the main thread. A network fetch refills
 * both the cache and an expiry-date map; otherwise the cached list is replayed. The first onResume
 * forces a refetch, and later calls refetch only while the cache is dirty. A badge id passed at
 * construction is opened once, after the list is shown.
 */
package app.badges

import app.api.BadgeService
import com.lanvinor.virtualbadge.data.Badge
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import org.joda.time.DateTime

class BadgeApprovalPresenterImpl constructor(private val badgeApprovalView: BadgeApprovalView,
                                             private val myBadgeId: String,
                                             private val badgeApi: BadgeService,
                                             private var pendingBadgeId: String?) : BadgeApprovalPresenter {

    private var selectedBadge: Badge? = null
    private val disposables = CompositeDisposable()
    private var filterType = BadgeFilterType.PENDING
    private val expiryDates: LinkedHashMap<String, DateTime> = LinkedHashMap()
    private var cachedBadges: MutableList<Badge>? = null
    /**
     * Stays true until a fetch completes, and is also set to true when the cache is first created.
     */
    private var cacheIsDirty = true
    /**
     * Only the first onResume refetches regardless of the cache state.
     */
    private var forceRefresh = true

    init {
        badgeApprovalView.setPresenter(this)
    }

    override fun loadBadges(forceRefresh: Boolean) {
        if (cachedBadges == null) {
            cachedBadges = mutableListOf()
            cacheIsDirty = true
        }
        badgeApprovalView.showLoading()

        // For example, when cacheIsDirty and forceRefresh are both false, the cached badges are
        // replayed on the io scheduler with no network call.
        val obs = if (cacheIsDirty || forceRefresh) {
            badgeApi.organizationBadges(myBadgeId)
                    .map { it.badges }
                    .flatMapObservable { Observable.fromIterable(it) }
                    .doOnSubscribe {
                        // Cleared on subscribe, not on emission, so a refetch replaces the cache
                        // instead of appending to it; dirty until the fetch completes.
                        cacheIsDirty = true
                        expiryDates.clear()
                        cachedBadges!!.clear()
                    }
                    // remember each badge's expiry date, one year from now when it has none
                    .doOnNext { expiryDates[it.id] = it.expiresAt ?: DateTime().plusYears(1) }
                    .doOnNext { cachedBadges!!.add(it) }
                    .doOnComplete { cacheIsDirty = false }
        } else {
            Observable.fromIterable(cachedBadges!!).subscribeOn(Schedulers.io())
        }
        val single = obs
                .filter {
                    when (filterType) {
                        BadgeFilterType.PENDING -> it.isPending
                        BadgeFilterType.APPROVED -> it.isApproved
                    }
                }.doOnSubscribe { disposables += it }
                .doOnNext {
                    // Only badges that pass the filter can match, and the id is cleared so the
                    // badge opens once.
                    if(it.id == pendingBadgeId) {
                        pendingBadgeId = null
                        selectedBadge = it
                    }
                }
                .toList()
                .observeOn(AndroidSchedulers.mainThread())

        // The error path hides loading and then shows the error; the success path shows the list
        // before opening any pending badge.
        single.subscribeBy({
            it.printStackTrace()
            badgeApprovalView.hideLoading()
            badgeApprovalView.showError()
        }, {
            badgeApprovalView.showBadges(it)
            badgeApprovalView.hideLoading()

            // show the badge whose id was given as pending, then forget it
            selectedBadge?.let {
                badgeApprovalView.showBadge(it)
                selectedBadge = null
            }
        })
    }

    override fun onResume() {
        loadBadges(forceRefresh)
        forceRefresh = false
    }

    override fun setFilterType(badgeFilterType: BadgeFilterType) {
        filterType = badgeFilterType
    }

    override fun clearSubscriptions() {
        disposables.clear()
    }

    override fun onBadgeClicked(badge: Badge) {
        badgeApprovalView.showBadge(badge)
    }
}
