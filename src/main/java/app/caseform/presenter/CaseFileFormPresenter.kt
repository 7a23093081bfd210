/*
 * Runs a form submission screen. It loads the form and, when an assignment id is given, the
 * assignment; it lets the user pick a case file from a fetched list or type one; and on submit it
 * saves the answers and completes the assignment. start() must run before submit(), because
 * submitForm reads the loaded form with form!! whenever the submission carries an assignment id.
 * caseFileId and caseFileName are the shared state: the assignment load, onCaseFileSelected and
 * onCaseFileNameChanged set them, clearCaseFile empties them, and submitForm reads them.
 * Subscriptions from start() and submit() are gathered in disposables, while the case-file lookup
 * keeps its own handle.
 */
package app.caseform.presenter

import android.util.Log
import casefile.CaseFileResponse
import casefile.CaseFileService
import com.lanvinor.virtualbadge.data.Assignment
import com.lanvinor.virtualbadge.data.CaseFile
import com.lanvinor.virtualbadge.data.CompletedFormSubmission
import com.lanvinor.virtualbadge.data.Form
import com.lanvinor.virtualbadge.data.SessionManager
import com.lanvinor.virtualbadge.data.repositories.AssignmentRepository
import com.lanvinor.virtualbadge.data.repositories.FormRepository
import com.lanvinor.virtualbadge.data.repositories.FormSubmissionRepository
import forms.FormSubmissionPresenter
import forms.FormSubmissionView
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.util.UUID

class CaseFileFormPresenter(
    private val formSubmissionView: FormSubmissionView,
    private val formRepository: FormRepository,
    private val formSubmissionRepository: FormSubmissionRepository,
    private val assignmentRepository: AssignmentRepository,
    private val caseFileService: CaseFileService,
    private val sessionManager: SessionManager,
    private val formId: String,
    private val badgeId: String,
    private val assignmentId: String?)
    : FormSubmissionPresenter {

    /**
     * Set only by onFormLoaded, so it stays null until the form stream emits.
     */
    private var form: Form? = null
    private val disposables = CompositeDisposable()
    private var caseFileName: String? = null
    /**
     * Handle of the latest case-file lookup: loadCaseFiles replaces it and closeCaseFileLookup
     * disposes it.
     */
    private var caseFilesSubscription: Disposable? = null
    override var caseFileId: String? = null

    init {
        // The view holds this presenter from construction on, before start() runs.
        formSubmissionView.setPresenter(this)
    }

    override fun start() {
        formSubmissionView.setLoading(true)

        // firstElement().toSingle() takes the first form the repository emits and ignores the
        // rest. A stream that completes empty turns into an error and reaches onFormError.
        formRepository.getForm(formId, badgeId)
            .firstElement()
            .toSingle()
            .doOnSubscribe(this::trackSubscription)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::onFormLoaded, this::onFormError)


        // The assignment load runs alongside the form load, and either may finish first.
        assignmentId?.let {
            assignmentRepository.getAssignment(assignmentId)
                .firstElement()
                .toSingle()
                .doOnSubscribe(this::trackSubscription)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onAssignmentLoaded, this::logAssignmentError)
        }
    }

    private fun onFormLoaded(form: Form) {
        this.form = form

        formSubmissionView.setLoading(false)
        formSubmissionView.showForm(form)
    }

    private fun onFormError(e: Throwable) {
        e.printStackTrace()

        formSubmissionView.setLoading(false)
        formSubmissionView.showFormError()
    }

    /**
     * The case file named by the assignment replaces any pair already stored, even one picked
     * before this result arrived.
     */
    private fun onAssignmentLoaded(assignment: Assignment) {
        this.caseFileId = assignment.caseFileId
        this.caseFileName = assignment.caseFileName

        formSubmissionView.showCaseFileName(assignment.caseFileName)
    }

    private fun logAssignmentError(e: Throwable) {
        e.printStackTrace()
    }

    /**
     * An empty or null name changes nothing. A name without an id only updates the text and shows
     * it as selected, leaving the stored pair as it was. With an id, for example ("7", "Dock
     * fire"), both values are stored and selection is turned off.
     */
    override fun onCaseFileNameChanged(caseFileId: String?, caseFileName: String?) {
        if (caseFileName.isNullOrEmpty()) return

        formSubmissionView.setCaseFileNameText(caseFileName)
        formSubmissionView.showSelectedCaseFile()

        if (!caseFileId.isNullOrEmpty()) {
            this.caseFileId = caseFileId
            this.caseFileName = caseFileName
            formSubmissionView.setCaseFileSelectionEnabled(false)
        }
    }

    override fun closeCaseFileLookup() {
        formSubmissionView.hideCaseFileList()

        caseFilesSubscription?.let {
            // This subscription is kept outside disposables, so clearDisposables leaves it alone
            // and only closeCaseFileLookup() releases it.
            if (!it.isDisposed) it.dispose()
        }
    }

    override fun clearCaseFile() {
        formSubmissionView.setCaseFileNameText(null)
        formSubmissionView.setCaseFileSelectionEnabled(true)
        formSubmissionView.clearCaseFileSelection()

        // With both values cleared, submitForm falls back to the name typed in the view.
        caseFileId = null
        caseFileName = null
    }

    override fun clearDisposables() {
        disposables.clear()
    }

    override fun submit() {
        // submitForm runs only when this is subscribed. The call returns false when the form is not
        // valid, and onSubmitResult then does nothing.
        Single.fromCallable {
            // With no subscribeOn, the callable runs on the thread that calls submit(), and only
            // the result moves to the main thread.
            submitForm()
        }
            .doOnSubscribe(this::trackSubscription)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::onSubmitResult)
    }

    /**
     * Case file precedence: a stored id and name that are both non-empty win. Otherwise, non-empty
     * typed text becomes a new case file with a random id. Otherwise, the fields stay as
     * getFormSubmission set them. Returns true once the submission is saved.
     */
    private fun submitForm(): Boolean {
        if (!formSubmissionView.isFormValid()) return false

        val formSubmission = formSubmissionView.getFormSubmission()

        if (!caseFileId.isNullOrEmpty() && !caseFileName.isNullOrEmpty()) {
            formSubmission.caseFileId = caseFileId
            formSubmission.caseFileName = caseFileName
        }else if (formSubmissionView.caseFileName.isNotEmpty()) {
            formSubmission.caseFileId = UUID.randomUUID().toString()
            formSubmission.caseFileName = formSubmissionView.caseFileName
        }

        formSubmissionRepository.saveFormSubmission(formSubmission)

        // This local comes from the submission, not from the constructor's assignmentId. The
        // assignment is completed only when it is non-null.
        val assignmentId = formSubmission.assignmentId
        if (assignmentId != null) {
            val completedFormSubmission = CompletedFormSubmission(
                id = formSubmission.id,
                formId = formSubmission.formId,
                formName = form!!.name,
                caseFileId = formSubmission.caseFileId,
                caseFileName = formSubmission.caseFileName,
                caseFileLatitude = formSubmission.latitude,
                caseFileLongitude = formSubmission.longitude,
                submittedBy = sessionManager.currentUser!!.fullName,
                submittedAt = formSubmission.submittedAt!!,
                // Each answer carries the values of its selected options, joined by commas
                answers = formSubmission.answers.map {
                    {
                        // Option values follow the question's order, not the answer's: with
                        // options a=Red, b=Blue and optionIds [b, a], the text is "Red, Blue". An
                        // answer whose question is not in the form gets an empty string.
                        val options = form?.questions
                            ?.firstOrNull { question ->
                                question.id == it.questionId
                            }
                            ?.options
                            ?.filter { option ->
                                it.optionIds.contains(option.id)
                            }
                            ?.map { option -> option.value }
                            ?.joinToString(", ")
                            ?: ""
                        CompletedFormSubmission.CompletedAnswer(it.questionId, it.value, options)
                    }.invoke()
                }
            )

            // Runs after the submission is saved, using the same submittedAt as the completion
            // time.
            assignmentRepository.completeAssignment(
                assignmentId,
                formSubmission.submittedAt!!,
                completedFormSubmission
            )
        }

        return true
    }

    /**
     * A false result, which comes from an invalid form, leaves the screen as it is.
     */
    private fun onSubmitResult(success: Boolean) {
        if (success) {
            formSubmissionView.onFormSubmitted()
        }
    }

    /**
     * Once the pair is stored, submitForm uses this case file instead of any typed name.
     */
    override fun onCaseFileSelected(caseFile: CaseFile) {
        formSubmissionView.setCaseFileNameText(caseFile.name)
        formSubmissionView.setCaseFileSelectionEnabled(false)
        formSubmissionView.showSelectedCaseFile()
        formSubmissionView.hideCaseFileList()
        this.caseFileId = caseFile.id
        this.caseFileName = caseFile.name
    }

    override fun loadCaseFiles() {
        formSubmissionView.showCaseFilesLoading()

        val lastLocation = formSubmissionView.getLastLocation()

        // Without a last location, the full list for the badge is fetched; otherwise only case
        // files near that point are fetched.
        val source = if (lastLocation == null) {
                caseFileService.caseFiles(badgeId)
        }else{
            caseFileService.fetchCaseFilesNearLocation(
                badgeId,
                lastLocation.latitude,
                lastLocation.longitude
            )
        }

        // A lookup still running from an earlier call is dropped, so only the latest one answers.
        caseFilesSubscription?.dispose()
        caseFilesSubscription = source
            .map(this::getCaseFiles)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::onCaseFilesLoaded, this::onCaseFilesError)
    }

    private fun getCaseFiles(caseFileResponse: CaseFileResponse): List<CaseFile> {
        return caseFileResponse.caseFiles
    }

    private fun onCaseFilesLoaded(caseFiles: List<CaseFile>) {
        formSubmissionView.showCaseFiles(caseFiles)
        formSubmissionView.setCaseFileListLoading(false)
        Log.d("VB/CaseFiles", "blah")
    }

    /**
     * A failed lookup is printed and only turns the list spinner off.
     */
    private fun onCaseFilesError(e: Throwable) {
        e.printStackTrace()
        formSubmissionView.setCaseFileListLoading(false)
    }

    /**
     * The stored name wins; when none is stored, whatever text the view holds is returned.
     */
    override fun getCaseFileName(): String? {
        if(caseFileName.isNullOrEmpty()) {
            return formSubmissionView.caseFileName
        }else{
            return caseFileName
        }
    }

    /**
     * clearDisposables releases every stream passed here, and CompositeDisposable.clear() keeps
     * the container usable for later additions.
     */
    private fun trackSubscription(subscription: Disposable) {
        disposables.add(subscription)
    }
}
