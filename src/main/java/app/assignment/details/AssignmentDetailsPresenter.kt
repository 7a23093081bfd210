/*
 * Drives the assignment details screen: bind() starts five Rx subscriptions that all register in
 * one CompositeDisposable, and unbind() clears them. The main stream waits for the repository's
 * assignment, a view-ready event and a connectivity state, loads the completed submissions, then
 * pushes every field to the view on the main thread. The latest assignment is also cached in a
 * field so complete clicks can open its form. Add-form and completed-submission clicks are paired
 * with the current badge's form list, so sessionManager.currentBadgeId must be non-null whenever
 * bind() runs and whenever the complete or form-selection handlers fire.
 */
package app.assignment.details

import android.net.NetworkInfo
import com.lanvinor.virtualbadge.data.Assignment
import com.lanvinor.virtualbadge.data.CompletedFormSubmission
import com.lanvinor.virtualbadge.data.SessionManager
import com.lanvinor.virtualbadge.data.repositories.AssignmentRepository
import com.lanvinor.virtualbadge.data.repositories.FormRepository
import org.joda.time.format.DateTimeFormat
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.rxkotlin.withLatestFrom
import java.util.concurrent.TimeUnit

class AssignmentDetailsPresenter(
        val view: AssignmentDetailsView,
        val assignmentId: String,
        val sessionManager: SessionManager,
        private val assignmentRepository: AssignmentRepository,
        private val formRepository: FormRepository
) : AssignmentDetailsPresenterContract {
    /**
     * Holds every subscription made in bind(); each chain adds itself through doOnSubscribe rather
     * than keeping the returned Disposable.
     */
    private val disposables = CompositeDisposable()
    /**
     * Set as a side effect of the assignment stream; stays null until the repository first emits,
     * and complete clicks are ignored while it is null.
     */
    private var assignment: Assignment? = null

    /**
     * Registers this presenter with the view as soon as it is constructed, before bind() is
     * called.
     */
    init {
        view.setPresenter(this)
    }

    private fun loadAssignment() {
        // combineLatest emits nothing until all three sources have emitted once, then again
        // whenever any of them emits, so a later connectivity change re-renders with the last
        // assignment. The view-ready value is discarded; it only gates the first render.
        Observables.combineLatest(
                assignmentRepository.getAssignment(assignmentId)
                        .doOnNext { this.setAssignment(it) },
                view.viewReadyEvents(),
                view.connectivityChanges()
        ) { assignment, _, connectivity ->
            Pair(assignment, connectivity.state() == NetworkInfo.State.CONNECTED)
        }
                .flatMap {
                    // Each combined emission starts its own submissions query, and the
                    // connectivity flag captured with that emission travels with its results.
                    fetchCompletedSubmissions(it)
                }
                .doOnSubscribe { addDisposable(it) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onNext = { (assignment, completedFormSubmissions, isConnected) ->
                            // The location is only shown while a network connection is available
                            if (isConnected && assignment.caseFileLatitude != null && assignment.caseFileLongitude != null) {
                                // Location is shown only when connected and both coordinates are
                                // non-null; losing either hides it on the next emission.
                                view.setLocationVisible(true)
                                view.showLocation(assignment.caseFileLatitude, assignment.caseFileLongitude, assignment.caseFileName)
                            } else {
                                view.setLocationVisible(false)
                            }

                            view.setCaseFileName(assignment.caseFileName)
                            view.setNotes(assignment.notes.trim())
                            view.setDueAt(assignment.dueAt?.let { timeFormatter.print(it) } ?: "")
                            view.setFormName(assignment.formName)
                            view.setCompleteButtonVisible(!assignment.isCompleted)
                            view.setCompletedSubmissionsVisible(completedFormSubmissions.isNotEmpty())
                            view.setCompletedSubmissions(completedFormSubmissions)
                            view.setCompleted(assignment.isCompleted)
                        },
                        onError = { it.printStackTrace() }
                )
    }

    /**
     * Destructures the pair and maps every submissions list the repository emits into the Triple
     * that loadAssignment's onNext destructures.
     */
    private fun fetchCompletedSubmissions(assignmentWithConnectivity: Pair<Assignment, Boolean>) =
            assignmentWithConnectivity.let { (assignment, isConnected) ->
                assignmentRepository.getCompletedFormSubmissions(assignment.id, assignment.caseFileId)
                        .map { combineSubmissions(assignment, isConnected, it) }
            }

    /**
     * Swapping the arguments to compareValues sorts newest first: submissions at 10:00 and 12:00
     * come out as 12:00 then 10:00. sortedWith returns a new list, so the repository's list is
     * left unchanged.
     */
    private fun combineSubmissions(assignment: Assignment, isConnected: Boolean, completedFormSubmissions: List<CompletedFormSubmission>)
            : Triple<Assignment, List<CompletedFormSubmission>, Boolean> {
        return Triple(
                assignment,
                completedFormSubmissions.sortedWith(Comparator { a, b -> compareValues(b.submittedAt, a.submittedAt) }),
                isConnected
        )
    }

    /**
     * withLatestFrom drops clicks that arrive before the forms stream has emitted once;
     * throttleFirst then passes the first click and ignores others for one second.
     */
    private fun bindAddFormClicks() {
        view.addFormClicks()
                .withLatestFrom(
                        formRepository.getForms(sessionManager.currentBadgeId!!)
                ) { _, forms -> forms }
                .throttleFirst(1, TimeUnit.SECONDS)
                .doOnSubscribe { addDisposable(it) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onNext = { forms ->
                    view.showFormSelect(forms)
                })
    }

    /**
     * Opens the cached assignment's own form; the badge id is read when the click arrives, not
     * when bind() runs.
     */
    private fun bindCreateSubmission() {
        view.completeClicks()
                .throttleFirst(1, TimeUnit.SECONDS)
                .doOnSubscribe { addDisposable(it) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onNext = {
                    assignment?.let {
                        view.openForm(sessionManager.currentBadgeId!!, it.formId, it.id)
                    }
                })
    }

    /**
     * Each clicked submission is paired with whether its formId is among the badge's current form
     * ids; if it is not, the view shows an unavailable message instead of opening it.
     */
    private fun bindCompletedSubmissionClicks() {
        view.completedSubmissionClicks()
                .withLatestFrom(
                        formRepository.getForms(sessionManager.currentBadgeId!!)
                                .map { forms ->
                                    forms.map { form -> form.id }
                                }
                ) { submission, availableForms ->
                    Pair(submission, availableForms.contains(submission.formId))
                }
                .throttleFirst(1, TimeUnit.SECONDS)
                .doOnSubscribe { addDisposable(it) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onNext = {
                    val (completedSubmission, isAvailable) = it
                    if (isAvailable) view.openCompletedSubmission(completedSubmission.id) else view.showFormUnavailable()
                })
    }

    /**
     * Selected forms open against the constructor's assignmentId rather than the cached
     * assignment, so they do not depend on the assignment having loaded.
     */
    private fun bindFormAndCloseClicks() {
        view.formSelections()
                .doOnSubscribe { addDisposable(it) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onNext = { form ->
                    view.openForm(sessionManager.currentBadgeId!!, form.id, assignmentId)
                })

        view.closeFormSelectClicks()
                .doOnSubscribe { addDisposable(it) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onNext = {
                    view.closeFormSelect()
                })
    }

    /**
     * Each call adds new subscriptions to disposables, so calling bind() twice without unbind() in
     * between subscribes everything twice.
     */
    override fun bind() {
        loadAssignment()
        bindCreateSubmission()
        bindCompletedSubmissionClicks()
        bindAddFormClicks()
        bindFormAndCloseClicks()
    }

    override fun unbind() {
        // Clearing keeps the CompositeDisposable usable, so bind() after this subscribes again.
        disposables.clear()
    }

    private fun setAssignment(assignment: Assignment) {
        this.assignment = assignment
    }

    private fun addDisposable(disposable: Disposable) {
        disposables += disposable
    }

    companion object {
        /**
         * Shared by every presenter; prints the full month name, day, then hour, minutes and AM/PM
         * marker, and loadAssignment shows an empty string when dueAt is null.
         */
        val timeFormatter = DateTimeFormat.forPattern("MMMM d 'at' h:mma")
    }
}
