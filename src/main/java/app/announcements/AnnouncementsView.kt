package app.announcements

import app.mvp.BaseView
import com.lanvinor.virtualbadge.data.Announcement
import q4.k_2

interface AnnouncementsView : BaseView<AnnouncementsPresenter> {
  fun showAnnouncements(announcements: List<Announcement>)
  fun observeAnnouncementClicks(): k_2<Announcement>
  fun openAnnouncement(id: String)
  fun setLoading(isLoading: Boolean)
  /**
   * Null means no server message was available, so show a generic error.
   */
  fun showLoadingError(error: String? = null)
  fun observeRefreshes(): k_2<Unit>
}
