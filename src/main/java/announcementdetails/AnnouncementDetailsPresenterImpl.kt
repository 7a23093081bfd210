/*
 * While bound, shows each emission of the stored announcement on the main thread, first marking an
 * unread one read locally with the current time. unbind clears the subscription but leaves the
 * container usable, so bind can run again.
 */
package announcementdetails

import app.badge.support.ErrorLogger
import com.lanvinor.virtualbadge.data.repositories.AnnouncementRepository
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import org.joda.time.DateTime

/** Shows the stored announcement while bound, and marks it read locally when it is shown unread. */
class AnnouncementDetailsPresenterImpl(
        private val view: AnnouncementDetailsView,
        private val repository: AnnouncementRepository,
        private val announcementId: String
) : AnnouncementDetailsPresenter {

    private val disposables = CompositeDisposable()

    init {
        view.setPresenter(this)
    }

    override fun bind() {
        // The read update runs in doOnNext, on the repository's thread before observeOn. Errors
        // are only reported.
        disposables += repository.getAnnouncement(announcementId)
                .doOnNext { if (!it.read()) repository.updateAnnouncementRead(it, DateTime()) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onError = { ErrorLogger.reportException(it) }, onNext = { view.showAnnouncement(it) })
    }

    override fun unbind() {
        disposables.clear()
    }
}
