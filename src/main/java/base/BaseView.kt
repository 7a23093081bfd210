package base

/** A view of the MVP screens, handed its presenter. */
interface BaseView<P> {
    fun setPresenter(presenter: P)
}
