/*
 * Shows one completed form submission: onAttach loads the submission, then the form it answers for
 * the current badge, and hands the view the form name, who submitted it with a formatted time, the
 * case file with its coordinates, and each form question paired with the submission's answer of
 * the same question id, or null when none matches. The subscription lives in a CompositeDisposable
 * that onDetach clears; errors are only printed.
 */
package completedform

import com.lanvinor.virtualbadge.data.SessionManager
import com.lanvinor.virtualbadge.data.repositories.AssignmentRepository
import com.lanvinor.virtualbadge.data.repositories.FormRepository
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

class CompletedFormPresenterImpl(val view: CompletedFormView,
                                 private val completedFormSubmissionId: String,
                                 private val sessionManager: SessionManager,
                                 private val assignmentRepository: AssignmentRepository,
                                 private val formRepository: FormRepository) : CompletedFormPresenter {

    /**
     * clear() disposes the held subscriptions yet leaves the composite usable, so a later onAttach
     * can add to it again.
     */
    private val disposables = CompositeDisposable()

    init {
        view.setPresenter(this)
    }

    override fun onAttach() {
        // Loads the submission together with its form and shows both on the main thread
        assignmentRepository.getCompletedFormSubmission(completedFormSubmissionId)
                .flatMap { completedFormSubmission ->
                    formRepository.getForm(completedFormSubmission.formId, sessionManager.currentBadgeId!!)
                            .map { completedFormSubmission to it }
                }
                .doOnSubscribe { disposables += it }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onNext = { (completedFormSubmission, form) ->
                            view.setFormName(completedFormSubmission.formName)
                            view.showSubmissionDetails(completedFormSubmission.submittedBy,
                                                       timeFormatter.print(completedFormSubmission.submittedAt),
                                                       completedFormSubmission.caseFileName,
                                                       completedFormSubmission.caseFileLatitude,
                                                       completedFormSubmission.caseFileLongitude)
                            view.showQuestions(
                                    form.questions.map { question ->
                                        QuestionAnswer(
                                                question = question,
                                                answer = completedFormSubmission.answers.firstOrNull { it.questionId == question.id }
                                        )
                                    }
                            )

                        },
                        onError = { throwable -> throwable.printStackTrace() }
                )
    }

    override fun onDetach() {
        disposables.clear()
    }

    companion object {
        /**
         * Prints, for example, March 5 at 3:07PM; the month name and the AM/PM text follow the
         * default locale.
         */
        private val timeFormatter: DateTimeFormatter = DateTimeFormat.forPattern("MMMM d 'at' h:mma")
    }

}
