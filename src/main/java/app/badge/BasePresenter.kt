package app.badge

/**
 * The lifecycle calls that the credentials screen makes on its presenter.
 */
interface BasePresenter : base.BasePresenter {
    fun start()

    fun onDestroy()
}
