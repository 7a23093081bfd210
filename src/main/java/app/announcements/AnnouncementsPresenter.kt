package app.announcements

import base.BasePresenter

/**
 * The announcements screen's presenter, subscribed while the screen is resumed.
 */
interface AnnouncementsPresenter : BasePresenter {
  fun subscribeToViews()
  fun unsubscribe()
}
