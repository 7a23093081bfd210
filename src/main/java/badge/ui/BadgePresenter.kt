/*
 * Drives the badge screen: observeBadges merges the current badge id from the session with the
 * repository's badge list, picks the matching badge and hands it to the view on the main thread.
 * Every other action is forwarded to either BadgeListener or the view. Creating the presenter
 * registers it with the view. Subscriptions are gathered in one CompositeDisposable that dispose
 * clears, and each observeBadges call adds another subscription.
 */
package badge.ui

import app.badge.support.Optional
import com.lanvinor.virtualbadge.data.Badge
import com.lanvinor.virtualbadge.data.SelfCheckin
import com.lanvinor.virtualbadge.data.SessionManager
import com.lanvinor.virtualbadge.data.repositories.BadgeRepository
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy

class BadgePresenter(private val badgeView: BadgeView,
                     private val badgeRepository: BadgeRepository,
                     private val sessionManager: SessionManager,
                     private val badgeListener: BadgeListener): BadgeContract {

    private val disposables: CompositeDisposable = CompositeDisposable()

    init {
        badgeView.setPresenter(this)
    }

    override fun observeBadges() {
        // combineLatest emits once both sources have emitted and again on each later value from
        // either. Optional holds null when no badge has the current id.
        Observables.combineLatest(sessionManager.currentBadgeIdObservable, badgeRepository.badges) { currentBadgeId, badges ->
            Optional.of(badges.firstOrNull { it.id == currentBadgeId })
        }
           .doOnSubscribe {
               // Registering the subscription here is what lets dispose cancel it.
               disposables += it
           }
           .doOnSubscribe {
               // Runs on the thread that calls observeBadges, since observeOn comes after it.
               // Progress hides only on a present badge or an error, so an empty Optional leaves
               // the spinner showing.
               badgeView.showProgress()
           }
           .observeOn(AndroidSchedulers.mainThread())
           .subscribeBy(onNext = { optionalBadge ->
               if (optionalBadge.isPresent) {
                   badgeView.hideProgress()
                   badgeView.showBadge(optionalBadge.element!!)
               }
           }, onError = {
               it.printStackTrace()
               badgeView.hideProgress()
               badgeView.showLoadError()
               badgeView.clearBadge()
           })
    }

    override fun setCurrentSelfCheckin(checkin: SelfCheckin?) {
        badgeListener.setCurrentSelfCheckin(checkin)
    }

    override fun onSelfCheckout(selfCheckin: SelfCheckin) {
        badgeListener.onSelfCheckout(selfCheckin)
    }

    override fun payForBadge(badge: Badge) {
        badgeListener.payForBadge(badge)
    }

    override fun dispose() {
        // clear disposes the current subscriptions but leaves the container usable, so
        // observeBadges may subscribe again afterwards.
        disposables.clear()
    }

    override fun onBadgeShown(badge: Badge) {
        badgeListener.onBadgeShown(badge)
    }

    override fun onBadgeBound(badge: Badge) {
        badgeListener.onBadgeBound(badge)
    }

    override fun onBiometricAuthRequired(badge: Badge) {
        // Goes straight to the view rather than to badgeListener, unlike the other badge
        // callbacks.
        badgeView.startBiometricAuth()
    }

    fun confirmSelfCheckout() {
        badgeView.showCheckoutDialog()
    }

}
