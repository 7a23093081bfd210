package app.assignment.details

import base.BasePresenter

/** A presenter that its view binds while shown and unbinds when it leaves the screen. */
interface LifecyclePresenter : BasePresenter {
    fun bind()
    fun unbind()
}
