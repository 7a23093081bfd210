package quatara

import mvp.MvpPresenter

/**
 * Presenter contract for one completed form; adds nothing to MvpPresenter.
 */
interface CompletedFormItem : MvpPresenter
