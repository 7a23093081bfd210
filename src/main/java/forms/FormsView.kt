package forms

import base.BaseView
import com.lanvinor.virtualbadge.data.Form

/** The list of a badge's forms. */
interface FormsView : BaseView<FormsPresenter> {
    fun showForms(forms: List<Form>)
    fun openFormSubmission(form: Form, badgeId: String)
    fun showError()
    fun setLoading(loading: Boolean)
}
