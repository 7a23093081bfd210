package app.assignments

import mvp.BasePresenter

/**
 * Adds nothing to BasePresenter; AssignmentsListPresenter implements it.
 */
interface AssignmentsPresenter : BasePresenter
