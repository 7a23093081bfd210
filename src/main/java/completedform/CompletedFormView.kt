/*
 * View side of a completed form, bound to a CompletedFormPresenter through BaseView and handed the
 * questions, the form name and the submission details to show.
 */
package completedform

import base.BaseView

interface CompletedFormView: BaseView<CompletedFormPresenter> {
    fun showQuestions(questions: List<QuestionAnswer>)
    fun setFormName(formName: String)
    fun showSubmissionDetails(submittedBy: String,
                              submittedAt: String,
                              caseFileName: String?,
                              latitude: Double?,
                              longitude: Double?)
}
