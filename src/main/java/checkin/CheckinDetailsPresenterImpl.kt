/*
 * start fills every field of the view from the check-in held since construction, hiding or
 * blanking fields that are missing. checkout sends the check-out on an IO thread, then returns to
 * the site's log on success, or re-enables the button and shows a network error on failure. The
 * request lives in one CompositeDisposable that stop clears.
 */
package checkin

import android.text.format.DateUtils
import checkins.CheckinApi
import com.lanvinor.virtualbadge.data.Checkin
import contracts.VisitorLogNavigator
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import org.joda.time.format.DateTimeFormat

/** Shows one check-in and checks its visitor out of the site; both ways back lead to the site's log. */
class CheckinDetailsPresenterImpl(
    private val view: CheckinView,
    private val navigator: VisitorLogNavigator,
    private val checkin: Checkin,
    private val checkinApi: CheckinApi,
    private val siteId: String?,
    private val badgeId: String
) : CheckinPresenter {

    /**
     * Holds the checkout request so that stop can cancel it when the screen goes away.
     */
    private val subscriptions = CompositeDisposable()

    init {
        view.setPresenter(this)
    }

    override fun start() {
        // The screen starts without a spinner; only checkout turns it on.
        view.setLoading(false)
        view.setVisitorName(checkin.name.orEmpty())
        view.setTitle(checkin.title.orEmpty())
        // A null or empty title hides its row instead of showing a blank line.
        view.setTitleVisible(!checkin.title.isNullOrEmpty())
        view.setOrganization(checkin.organization.orEmpty())
        view.setOrganizationVisible(!checkin.organization.isNullOrEmpty())
        // An empty URL is passed on as null, so the view handles a single no-photo case.
        view.loadPhoto(checkin.photoUrl?.takeIf { it.isNotEmpty() })
        view.setPhone(checkin.phone)
        // Printed as two-digit month, two-digit day and four-digit year, separated by slashes; a
        // missing birth date passes null.
        view.setBirthDate(checkin.birthDate?.let { DateTimeFormat.forPattern("MM/dd/yyyy").print(it) })
        // Both check-in texts are set only when the time is known; otherwise these two setters are
        // not called.
        checkin.checkedInAt?.let {
            // Full month name, day and year, a literal "at", then 12-hour time with the AM/PM
            // marker directly after the minutes.
            view.setCheckedInAtDate(DateTimeFormat.forPattern("MMMM d, yyyy 'at' h:mma").print(it))
            // Relative text measured against the current time.
            view.setCheckedInAtTimeAgo(DateUtils.getRelativeTimeSpanString(it.millis).toString())
        }
        view.setLocation(navigator.getCurrentSiteName().orEmpty())
        view.setBadgeNumberVisible(checkin.hasBadge())
        view.setNoBadgeNumberVisible(!checkin.hasBadge())
        // Called only when hasBadge is true, which the !! takes to mean that badgeNumber is
        // non-null.
        if (checkin.hasBadge()) view.setBadgeNumber(checkin.badgeNumber!!)
        view.enableCheckout()
    }

    override fun stop() {
        subscriptions.clear()
    }

    override fun checkout() {
        view.hideSnackbar()
        // The spinner goes on and the button off before the request, so a second tap cannot send a
        // second check-out while this one runs.
        view.setLoading(true)
        view.disableCheckout()
        subscriptions.add(checkinApi.checkout(badgeId, siteId, checkin.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                view.setLoading(false)
                // On success the button stays disabled and the screen returns to the site's
                // visitor log.
                navigator.showCurrentSite()
            }, {
                view.setLoading(false)
                // On failure the button comes back so that the user can try again.
                view.enableCheckout()
                view.showNetworkError()
            }))
    }

    override fun goBack() {
        // Returns to the site's log without checking the visitor out.
        navigator.showCurrentSite()
    }
}
