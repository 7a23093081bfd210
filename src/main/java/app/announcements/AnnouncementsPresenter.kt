package app.announcements

import app.mvp.BasePresenter

/**
 * Adds nothing to BasePresenter; it names the announcements screen's presenter.
 */
interface AnnouncementsPresenter : BasePresenter
