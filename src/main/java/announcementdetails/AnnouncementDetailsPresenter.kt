package announcementdetails

import base.BasePresenter

/** Bound while the announcement screen is resumed. */
interface AnnouncementDetailsPresenter : BasePresenter {
    fun bind()
    fun unbind()
}
