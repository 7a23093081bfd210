/*
 * Contract for the announcements screen: it shows lists, loading and errors, opens an announcement
 * by id, and exposes row taps and refresh requests as streams.
 */
package app.announcements

import base.BaseView
import com.lanvinor.virtualbadge.data.Announcement
import io.reactivex.Observable

interface AnnouncementsView : BaseView<AnnouncementsPresenter> {
  fun showAnnouncements(announcements: List<Announcement>)
  fun observeAnnouncementClicks(): Observable<Announcement>
  fun openAnnouncement(id: String)
  fun setLoading(isLoading: Boolean)
  fun showLoadingError(error: String? = null)
  fun observeRefreshes(): Observable<Unit>
}
