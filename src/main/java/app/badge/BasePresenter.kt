package app.badge

import app.mvp.Presenter

/**
 * Adds nothing to Presenter.
 */
interface BasePresenter : Presenter
