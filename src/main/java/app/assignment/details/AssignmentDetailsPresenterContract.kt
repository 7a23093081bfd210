package app.assignment.details

import base.BasePresenter

/** The assignment details presenter, as its view calls it: bound while shown, unbound when the view leaves the screen. */
interface AssignmentDetailsPresenterContract : BasePresenter {
    fun bind()
    fun unbind()
}
