/*
 * Shows one assignment: case file, form, due time, notes, location on a map and earlier form
 * submissions, plus buttons to complete the assignment or add another form. The presenter is built
 * in onCreate with the assignment id, session and repositories, registers itself through
 * setPresenter, and is bound in onResume and unbound in onPause. Input flows back to it as
 * Observables. Button clicks and adapter clicks come from RxBinding and the adapter. Form choices
 * and dialog cancels from FormSelectDialogFragment arrive through listener callbacks and are
 * pushed into subjects. The map loads asynchronously and signals readiness through a subject, so
 * location calls should follow viewReadyEvents.
 */
package com.lanvinor.virtualbadge.ui.assignments.details

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.assignment.details.AssignmentDetailsPresenter
import app.assignment.details.AssignmentDetailsPresenterContract
import app.assignment.details.AssignmentDetailsView
import app.assignment.details.CompletedFormSubmissionAdapter
import app.assignment.details.FormSelectDialogFragment
import base.BaseActivity
import com.lanvinor.virtualbadge.R
import com.lanvinor.virtualbadge.data.CompletedFormSubmission
import com.lanvinor.virtualbadge.data.Form
import com.lanvinor.virtualbadge.data.SharedPrefsSessionManager
import com.lanvinor.virtualbadge.data.repositories.AssignmentRepository
import com.lanvinor.virtualbadge.data.repositories.FormRepository
import com.lanvinor.virtualbadge.ui.formsubmission.FormSubmissionActivity
import com.lanvinor.virtualbadge.ui.formsubmission.viewonly.CompletedFormSubmissionActivity
import com.github.pwittchen.reactivenetwork.library.rx2.Connectivity
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.jakewharton.rxbinding2.view.RxView.clicks
import extensions.setVisible
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

class AssignmentDetailsActivity : BaseActivity(),
        AssignmentDetailsView,
        FormSelectDialogFragment.FormSelectListener {

    /**
     * presenter stays null until setPresenter runs, so the lifecycle calls skip it before that
     * point.
     */
    private var presenter: AssignmentDetailsPresenterContract? = null
    /**
     * This holds the map handed to the getMapAsync callback and stays null until that callback
     * fires.
     */
    private var googleMap: GoogleMap? = null
    /**
     * Replays the ready signal, so a subscriber that attaches after the map callback has fired
     * (on a bind after the map loaded, or after unbind and bind) still sees it.
     */
    private val mapReadySubject = BehaviorSubject.create<Any>()
    /**
     * Being a BehaviorSubject, it replays the last chosen form to every new subscriber, including
     * one that attaches after unbind and bind.
     */
    private val formSelectionSubject = BehaviorSubject.create<Form>()
    /**
     * This replays the last dialog cancel to late subscribers in the same way.
     */
    private val dialogDismissSubject = BehaviorSubject.create<Any>()
    /**
     * The adapter is created with the activity and is attached in onCreate;
     * setCompletedSubmissions replaces its contents.
     */
    private val completedSubmissionsAdapter = CompletedFormSubmissionAdapter()

    /**
     * The dialog is created once on first access and reused for every showFormUnavailable call.
     */
    private val noAccessDialog: AlertDialog by lazy {
        AlertDialog.Builder(this)
                .setTitle(R.string.assignment_details_dialog_title_no_form_access)
                .setMessage(R.string.assignment_details_dialog_message_no_form_access)
                .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
                .create()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_assignment_details)

        findViewById<Toolbar>(R.id.assignmentDetailsToolbar).setNavigationOnClickListener {
            onBackPressed()
        }

        findViewById<RecyclerView>(R.id.completedSubmissionsRecycler).apply {
            layoutManager = LinearLayoutManager(this@AssignmentDetailsActivity)
            adapter = completedSubmissionsAdapter
        }

        // A missing key yields the "" default, but the `!!` throws when the intent has no extras
        // at all.
        val assignmentId = intent.extras?.getString("com.lanvinor.virtualbadge.extras.assignment_id", "")!!
        val sessionManager = SharedPrefsSessionManager(this)
        val assignmentRepository = AssignmentRepository.getInstance(this)
        val formRepository = FormRepository.getInstance(this)
        // the presenter attaches itself through setPresenter
        AssignmentDetailsPresenter(this, assignmentId, sessionManager, assignmentRepository, formRepository)

        // The cast throws unless the layout holds a SupportMapFragment under this id.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.mapFragment) as SupportMapFragment
        // The map arrives asynchronously. Until then googleMap is null and showCaseLocation does
        // nothing, so callers should wait for viewReadyEvents().
        mapFragment.getMapAsync { map ->
            googleMap = map
            with(map) {
                // This turns off the device's own location layer, so only the case marker is
                // shown.
                isMyLocationEnabled = false
                // This hides the map toolbar that appears when a marker is tapped.
                uiSettings.isMapToolbarEnabled = false
            }
            // The signal is emitted only after googleMap is assigned, so a subscriber reacting to
            // it finds the map set.
            mapReadySubject.onNext(Any())
        }
    }

    override fun onPause() {
        super.onPause()
        presenter?.unbind()

        // Reading the lazy property creates the dialog even if it was never shown; dismissing a
        // dialog that is not showing does nothing.
        noAccessDialog.dismiss()
    }

    override fun onResume() {
        super.onResume()
        presenter?.bind()
    }

    override fun openForm(badgeId: String, formId: String, assignmentId: String) {
        startActivity(FormSubmissionActivity.createIntentWithAssignment(this, badgeId, formId, assignmentId))
        // This screen finishes once the form opens, so going back from the form does not return
        // here.
        finish()
    }

    override fun openCompletedSubmission(completedFormSubmissionId: String) {
        startActivity(CompletedFormSubmissionActivity.createIntent(this, completedFormSubmissionId))
    }

    override fun setCaseFileName(caseFileName: String) {
        findViewById<TextView>(R.id.caseFileNameText).text = caseFileName
    }

    override fun setFormName(formName: String) {
        findViewById<TextView>(R.id.formNameText).text = formName
    }

    override fun setDueAt(requestedCompletionTime: String) {
        findViewById<TextView>(R.id.requestedCompletionTimeText).text = requestedCompletionTime
    }

    override fun setNotes(notes: String) {
        findViewById<TextView>(R.id.notesText).text = notes
    }

    override fun setCompletedSubmissions(completedFormSubmissions: List<CompletedFormSubmission>) {
        completedSubmissionsAdapter.setSubmissions(completedFormSubmissions)
    }

    override fun setCompletedSubmissionsVisible(visible: Boolean) {
        findViewById<LinearLayout>(R.id.completedFormSubmissionsLayout).setVisible(visible)
    }

    override fun setLocationVisible(visible: Boolean) {
        findViewById<FrameLayout>(R.id.assignmentDetailsMapContainer).setVisible(visible)
    }

    override fun setCompleteButtonVisible(visible: Boolean) {
        findViewById<Button>(R.id.completeAssignmentButton).setVisible(visible)
    }

    /**
     * Despite its name, this method only toggles the "add another form" button.
     */
    override fun setCompleted(visible: Boolean) {
        findViewById<Button>(R.id.addAnotherFormButton).setVisible(visible)
    }

    /**
     * This exposes the map-ready subject, so "view ready" here means the map is ready.
     */
    override fun viewReadyEvents(): Observable<Any> = mapReadySubject

    override fun showLocation(latitude: Double, longitude: Double, markerName: String) {
        // Before the map is ready this does nothing. Each call adds one more marker without
        // clearing earlier ones, then centers the camera on the new point.
        googleMap?.let { map ->
            val caseLocation = LatLng(latitude, longitude)
            map.addMarker(MarkerOptions()
                    .position(caseLocation)
                    .title(markerName))
            val cameraPosition = CameraPosition.Builder()
                    .target(caseLocation)
                    .zoom(15.5f)
                    .build()
            val cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition)
            map.moveCamera(cameraUpdate)
        }
    }

    override fun completeClicks(): Observable<Any> {
        // Each call returns a fresh click stream for the same button, so the presenter should
        // subscribe to it once per bind.
        return clicks(findViewById(R.id.completeAssignmentButton))
    }

    override fun addFormClicks(): Observable<Any> {
        return clicks(findViewById(R.id.addAnotherFormButton))
    }

    override fun completedSubmissionClicks(): Observable<CompletedFormSubmission> {
        // These clicks come from the adapter and carry the tapped submission, which feeds
        // openCompletedSubmission.
        return completedSubmissionsAdapter.submissionClicks
    }

    override fun formSelections(): Observable<Form> = formSelectionSubject

    override fun closeFormSelectClicks(): Observable<Any> = dialogDismissSubject

    override fun showFormUnavailable() {
        noAccessDialog.show()
    }

    override fun connectivityChanges(): Observable<Connectivity> {
        // Each call creates a new connectivity stream tied to this activity's context.
        return ReactiveNetwork.observeNetworkConnectivity(this)
    }

    override fun showFormSelect(forms: List<Form>) {
        // The dialog goes on the back stack so that closeFormSelect or the back button removes it.
        FormSelectDialogFragment.newInstance().let { dialog ->
            supportFragmentManager.beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .add(android.R.id.content, dialog, "frag_tag_form_select_dialog")
                    .addToBackStack(null)
                    .commit()
            // commit only schedules the transaction, so the forms are set on the fragment instance
            // before it is attached.
            dialog.setForms(forms)
        }
    }

    override fun closeFormSelect() {
        // This pops the transaction added in showFormSelect.
        supportFragmentManager.popBackStack()
    }

    /**
     * FormSelectDialogFragment calls this back and the form goes into formSelectionSubject, which
     * the presenter sees through formSelections.
     */
    override fun onFormSelected(form: Form) {
        formSelectionSubject.onNext(form)
    }

    /**
     * The dialog's cancel is forwarded as a closeFormSelectClicks event, leaving it to the
     * presenter whether to call closeFormSelect.
     */
    override fun onCancel() {
        dialogDismissSubject.onNext(Any())
    }

    override fun setPresenter(presenter: AssignmentDetailsPresenterContract) {
        this.presenter = presenter
    }

    companion object {

        /**
         * The extra key has to match the one onCreate reads, or the id arrives as "".
         */
        fun createIntent(context: Context, assignmentId: String): Intent {
            val intent = Intent(context, AssignmentDetailsActivity::class.java)
            intent.putExtra("com.lanvinor.virtualbadge.extras.assignment_id", assignmentId)
            return intent
        }

    }

}
