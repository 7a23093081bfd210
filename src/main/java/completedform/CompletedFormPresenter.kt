package completedform

import base.BasePresenter

/**
 * Presenter contract for one completed form; attached while its view is shown.
 */
interface CompletedFormPresenter : BasePresenter {
    fun onAttach()
    fun onDetach()
}
