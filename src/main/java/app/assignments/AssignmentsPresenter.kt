package app.assignments

import base.BasePresenter

/**
 * The list view subscribes it while shown; AssignmentsListPresenter implements it.
 */
interface AssignmentsPresenter : BasePresenter {
  fun subscribe()
  fun unsubscribe()
}
