package checkin

import base.BasePresenter

/** Presenter of one check-in's details: start/stop follow the screen being shown. */
interface CheckinPresenter : BasePresenter {
    fun start()

    fun stop()

    fun checkout()

    fun goBack()
}
