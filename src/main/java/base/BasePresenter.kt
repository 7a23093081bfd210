package base

/** A presenter of the MVP screens; each screen's presenter interface names its own lifecycle calls. */
interface BasePresenter
