package forms

import base.BasePresenter
import com.lanvinor.virtualbadge.data.Form

/** The forms list presenter, as its view calls it. */
interface FormsPresenter : BasePresenter {
    fun subscribe()
    fun unsubscribe()
    fun loadForms()
    fun openForm(form: Form)
}
