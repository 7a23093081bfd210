/*
 * Connects a credential view to a badge repository. On start it subscribes to the repository's
 * badge list, picks the badge whose id equals badgeId and shows it on the main thread. It also
 * subscribes to the view's credential image stream and passes each image back to the view. Both
 * subscriptions go into one CompositeDisposable, which onDestroy disposes.
 */
package app.badge

import app.badge.support.Optional
import com.lanvinor.virtualbadge.data.Badge
import com.lanvinor.virtualbadge.data.repositories.BadgeRepository
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy

class UserCredentialPresenter(
        private val userCredentialView: UserCredentialView,
        private val badgeRepository: BadgeRepository,
        private val badgeId: String
) : BasePresenter {

    private val disposables = CompositeDisposable()

    init {
        // Registering here means the view holds its presenter as soon as the presenter is
        // constructed, before start is called.
        userCredentialView.setPresenter(this)
    }

    override fun start() {
        badgeRepository.badges
                .doOnSubscribe { this.addBadgeSubscription(it) }
                .observeOn(AndroidSchedulers.mainThread())
                .map { this.findBadge(it) }
                .subscribeBy(
                        onError = { t -> t.printStackTrace() },
                        onNext = { userCredentialView.showBadge(if (it.isPresent) it.element else null) }
                )

        userCredentialView.credentialImage
                .doOnSubscribe { this.addCredentialSubscription(it) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = { throwable -> throwable.printStackTrace() },
                        onNext = { userCredentialView.showCredentialImage(it) }
                )
    }

    private fun addBadgeSubscription(disposable: Disposable) {
        disposables.add(disposable)
    }

    private fun findBadge(badges: List<Badge>): Optional<Badge?> {
        return Optional.of(badges.firstOrNull { it.id == badgeId })
    }

    private fun addCredentialSubscription(disposable: Disposable) {
        disposables.add(disposable)
    }

    override fun onDestroy() {
        // A disposed CompositeDisposable also disposes anything added later, so calling start
        // again after this has no lasting effect.
        disposables.dispose()
    }
}
