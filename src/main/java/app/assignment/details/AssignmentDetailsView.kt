/*
 * Methods that return Observable are the screen's events, which the presenter subscribes to. The
 * others are commands it calls in answer, such as filling in fields, toggling sections or opening
 * another screen.
 */
package app.assignment.details

import base.BaseView
import com.github.pwittchen.reactivenetwork.library.rx2.Connectivity
import com.lanvinor.virtualbadge.data.CompletedFormSubmission
import com.lanvinor.virtualbadge.data.Form
import io.reactivex.Observable

/** The assignment details screen, as its presenter calls it. */
interface AssignmentDetailsView : BaseView<AssignmentDetailsPresenterContract> {
    fun viewReadyEvents(): Observable<Any>
    fun connectivityChanges(): Observable<Connectivity>
    fun setLocationVisible(visible: Boolean)
    fun showLocation(latitude: Double, longitude: Double, markerName: String)
    fun setCaseFileName(caseFileName: String)
    fun setNotes(notes: String)
    fun setDueAt(dueAt: String)
    fun setFormName(formName: String)
    fun setCompleteButtonVisible(visible: Boolean)
    fun setCompletedSubmissionsVisible(visible: Boolean)
    fun setCompletedSubmissions(completedFormSubmissions: List<CompletedFormSubmission>)
    fun setCompleted(completed: Boolean)
    fun addFormClicks(): Observable<Any>
    /**
     * Takes the whole list to choose from. The choice comes back as a single Form on
     * formSelections.
     */
    fun showFormSelect(forms: List<Form>)
    fun completeClicks(): Observable<Any>
    fun openForm(badgeId: String, formId: String, assignmentId: String)
    fun completedSubmissionClicks(): Observable<CompletedFormSubmission>
    /**
     * Takes only the submission's id, while completedSubmissionClicks emits the whole
     * CompletedFormSubmission.
     */
    fun openCompletedSubmission(completedFormSubmissionId: String)
    fun showFormUnavailable()
    fun formSelections(): Observable<Form>
    fun closeFormSelectClicks(): Observable<Any>
    fun closeFormSelect()
}
