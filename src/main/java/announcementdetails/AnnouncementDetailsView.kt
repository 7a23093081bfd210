package announcementdetails

import base.BaseView
import com.lanvinor.virtualbadge.data.Announcement

/** The screen that shows one announcement. */
interface AnnouncementDetailsView : BaseView<AnnouncementDetailsPresenter> {
    fun showAnnouncement(announcement: Announcement)
}
