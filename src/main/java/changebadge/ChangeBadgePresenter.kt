package changebadge

import base.BasePresenter
import com.lanvinor.virtualbadge.data.Badge
import com.lanvinor.virtualbadge.data.repositories.BadgeRepository
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

/**
 * The badge picker: shows the user's stored badges, refreshes them from the server, and hands the
 * picked badge's id to the listener.
 */
class ChangeBadgePresenter(
        private val view: ChangeBadgeView,
        private val badgeRepository: BadgeRepository,
        private val listener: ChangeBadgeListener
) : BasePresenter {

    private val disposables = CompositeDisposable()

    init {
        view.setPresenter(this)
    }

    fun subscribe() {
        loadBadges()
    }

    fun unsubscribe() {
        disposables.clear()
    }

    /** Asks the server for the badges and shows the stored ones, again whenever they change. */
    fun loadBadges() {
        disposables.clear()
        view.showLoading()
        disposables += Completable.fromAction { badgeRepository.refreshBadges() }
                .subscribeOn(Schedulers.io())
                .subscribe({}, { it.printStackTrace() })
        disposables += badgeRepository.badges
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onNext = { badges ->
                            view.hideLoading()
                            view.showBadges(badges)
                        },
                        onError = {
                            it.printStackTrace()
                            view.hideLoading()
                            view.showError()
                        })
    }

    fun selectBadge(badge: Badge) {
        listener.onBadgeIdChanged(badge.id)
    }
}
