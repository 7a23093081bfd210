package com.lanvinor.virtualbadge.ui.formsubmission

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentTransaction

import butterknife.BindView
import butterknife.ButterKnife
import butterknife.OnClick
import butterknife.OnTextChanged

import com.lanvinor.virtualbadge.R
import com.lanvinor.virtualbadge.VirtualBadge
import com.lanvinor.virtualbadge.data.CaseFile
import com.lanvinor.virtualbadge.data.Form
import com.lanvinor.virtualbadge.data.FormSubmission
import com.lanvinor.virtualbadge.data.Question
import com.lanvinor.virtualbadge.data.SharedPrefsSessionManager
import com.lanvinor.virtualbadge.data.repositories.AssignmentRepository
import com.lanvinor.virtualbadge.data.repositories.FormRepository
import com.lanvinor.virtualbadge.data.repositories.FormSubmissionRepository
import com.lanvinor.virtualbadge.ui.formsubmission.questionviews.BarcodeQuestionView
import com.lanvinor.virtualbadge.ui.formsubmission.questionviews.ImageQuestionView
import com.lanvinor.virtualbadge.ui.formsubmission.questionviews.MultiSelectQuestionView
import com.lanvinor.virtualbadge.ui.formsubmission.questionviews.QuestionView
import com.lanvinor.virtualbadge.ui.formsubmission.questionviews.SelectQuestionView
import com.lanvinor.virtualbadge.ui.formsubmission.questionviews.SignatureQuestionView
import com.lanvinor.virtualbadge.ui.formsubmission.questionviews.TextQuestionView
import com.lanvinor.virtualbadge.ui.formsubmission.questionviews.YesNoQuestionView
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.journeyapps.barcodescanner.CaptureActivity

import app.caseform.presenter.CaseFileFormPresenter
import forms.FormSubmissionPresenter
import forms.FormSubmissionView

import app.badge.support.ErrorLogger
import app.badge.support.GsonProvider
import app.badge.support.ImageUtils
import app.badge.support.Preconditions
import app.badge.support.ViewUtils

import permissions.PermissionUtils
import app.network.ApiClient
import casefile.CaseFileService
import base.BaseActivity

import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.UUID

import org.joda.time.DateTime

/**
 * An activity that displays an interactive form.
 */
class FormSubmissionActivity : BaseActivity(),
    FormSubmissionView,
    CaseFileLookupDialogFragment.OnCaseFileLookupDialogInteractionListener,
    ImageQuestionView.OnAddImageClickListener,
    BarcodeQuestionView.OnScanBarcodeClickListener,
    SignatureQuestionView.OnSaveSignatureListener,
    GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener,
    LocationListener {

    /**
     * Set only through setPresenter, which the CaseFileFormPresenter constructor in onCreate
     * calls; every later presenter!! relies on that call having happened.
     */
    private var presenter: FormSubmissionPresenter? = null

    /**
     * The answers being built. onCreate creates or restores it, and collectAnswers,
     * onActivityResult and onSignatureSaved write into it.
     */
    private var formSubmission: FormSubmission? = null

    /**
     * Id of the question whose permission request, camera or scanner is in flight, so the later
     * callback knows which view to update. applyBarcodeResult and loadImageAsync clear it.
     */
    private var currentQuestionId: String? = null
    /**
     * Random id chosen in onAddImageClick. It names the file the camera writes to and is the id
     * later passed to ImageQuestionView.addImage.
     */
    private var currentImageUuid: String? = null
    /** A picked image's Uri that came back before the question views existed; loadImageAsync copies it. */
    private var pendingImageUri: Uri? = null

    /**
     * Set when a camera result arrives with no matching ImageQuestionView yet; showForm checks it
     * after rebuilding the views.
     */
    private var awaitingImageResult: Boolean = false
    /**
     * Barcode counterpart of awaitingImageResult. The scanned value itself is already in
     * formSubmission and scannedBarcode while this is set.
     */
    private var awaitingBarcodeResult: Boolean = false
    /**
     * Raw scanner text, held until applyBarcodeResult pushes it into the view and resets it to
     * null.
     */
    private var scannedBarcode: String? = null

    /**
     * Taken from GsonProvider in onCreate and used to turn formSubmission into the saved-state
     * JSON and back.
     */
    private var gson: Gson? = null

    /**
     * Built once in onCreate with the location API and this activity as connection callback;
     * onStart connects it and onStop disconnects it.
     */
    private var googleApiClient: GoogleApiClient? = null
    /**
     * Newest fix from onLocationChanged, possibly newer than what is on screen; collectAnswers and
     * getLastLocation read it.
     */
    private var lastLocation: Location? = null
    /**
     * Configured in onCreate and passed to every requestLocationUpdates call.
     */
    private var locationRequest: LocationRequest? = null
    /**
     * Set true by startLocationUpdates; onStart uses it to avoid asking for updates a second time.
     */
    private var requestingLocation = false

    /**
     * All the bound views below are filled by ButterKnife.bind in onCreate, and none may be
     * touched before that call.
     */
    @BindView(R.id.gps_location_display_text_accuracy)
    lateinit var mAccuracyText: TextView
    @BindView(R.id.form_submission_layout_case_file_buttons)
    lateinit var mCaseFileButtonsLayout: FrameLayout
    @BindView(R.id.form_submission_button_case_file_clear)
    lateinit var mCaseFileClearButton: Button
    @BindView(R.id.form_submission_button_case_file_lookup)
    lateinit var mCaseFileLookupButton: Button
    @BindView(R.id.form_submission_input_case_file_name)
    lateinit var mCaseFileNameInput: EditText
    @BindView(R.id.form_submission_coordinator_layout)
    lateinit var mCoordinatorLayout: CoordinatorLayout

    @BindView(R.id.gps_location_display_text_gps)
    lateinit var mGpsText: TextView
    @BindView(R.id.layout_questions)
    lateinit var mQuestionsLayout: LinearLayout
    @BindView(R.id.gps_location_display_button_refresh)
    lateinit var mRefreshButton: ImageButton
    @BindView(R.id.form_submission_toolbar)
    lateinit var mToolbar: Toolbar

    /**
     * Keyed by question id in the order addQuestionView adds them, so collectAnswers and
     * isFormValid walk the questions in form order.
     */
    private val questionViews = LinkedHashMap<String, QuestionView>()

    /**
     * Holds the background image-copy subscriptions; onPause clears it, which disposes any copy
     * still running.
     */
    private val disposables = io.reactivex.disposables.CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_form_submission)

        // Must run before any bound view is used, including the early finish() paths below that
        // never touch views.
        ButterKnife.bind(this)

        // A missing extras bundle, badgeId or formId each end the activity at once; assignmentId
        // may be null.
        val extras = intent.extras
        if (extras == null) {
            ErrorLogger.logWarning("FormSubmissionActivity was started without extras")
            finish()
            return
        }

        val badgeId = extras.getString(EXTRA_BADGE_ID)
        val formId = extras.getString(EXTRA_FORM_ID)
        val assignmentId = extras.getString(EXTRA_ASSIGNMENT_ID)

        if (badgeId == null) {
            ErrorLogger.logWarning("FormSubmissionActivity was started without badgeId")
            finish()
            return
        }

        if (formId == null) {
            ErrorLogger.logWarning("FormSubmissionActivity was started without formId")
            finish()
            return
        }

        // Keeps the keyboard hidden on entry even though the case file name input can take focus.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        gson = GsonProvider.gson

        var caseFileId: String? = null
        var caseFileName: String? = null
        lastLocation = null

        // On recreation the case file, the half-filled submission and the pending question and
        // image ids are read back; otherwise a fresh submission is made.
        if (savedInstanceState != null) {
            caseFileId = savedInstanceState.getString(KEY_CASE_FILE_ID, null)
            caseFileName = savedInstanceState.getString(KEY_CASE_FILE_NAME, null)
            val formSubmissionJson = savedInstanceState.getString(KEY_FORM_SUBMISSION)
            formSubmission = gson!!.fromJson(formSubmissionJson, FormSubmission::class.java)
            currentQuestionId = savedInstanceState.getString(KEY_CURRENT_QUESTION_ID)
            currentImageUuid = savedInstanceState.getString(KEY_CURRENT_IMAGE_UUID)

            if (savedInstanceState.keySet().contains(KEY_LAST_LOCATION)) {
                // onSaveInstanceState always writes this key, even when the value is null, so the
                // value read back may be null.
                lastLocation = savedInstanceState.getParcelable<Location>(KEY_LAST_LOCATION)
            }
        } else {
            // A new random UUID identifies this submission, together with the form, badge and
            // optional assignment ids.
            formSubmission = FormSubmission(UUID.randomUUID().toString(), formId, badgeId, assignmentId)
        }


        // The refresh button stays hidden until a newer fix than the displayed one arrives.
        mRefreshButton.visibility = View.GONE

        if (googleApiClient == null) {
            googleApiClient = GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build()
        }

        // Create the LocationRequest object
        locationRequest = LocationRequest()
        // Updates are asked for every 10000 ms (10 s), may arrive as often as every 5000 ms (5 s),
        // and use high-accuracy priority.
        locationRequest!!.setInterval(10000L)
        locationRequest!!.setFastestInterval(5000L)
        locationRequest!!.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)

        // The navigation icon acts like the system back button.
        mToolbar.setNavigationOnClickListener { this.onBackPressed() }
        mToolbar.inflateMenu(R.menu.activity_form_submission)

        // The toolbar submit item calls presenter.submit directly. Unlike onSubmitClick it does
        // not run collectAnswers(true), so this path saves no answers to the session manager.
        mToolbar.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.action_submit) {
                presenter!!.submit()
                return@setOnMenuItemClickListener true
            }
            false
        }

        val sessionManager = SharedPrefsSessionManager(this)
        val authToken = sessionManager.authenticationToken

        // The !! throws if no authentication token is stored, so this screen requires a signed-in
        // session.
        val caseFileService = ApiClient.getClient(authToken!!).create(CaseFileService::class.java)

        val formRepository = FormRepository.getInstance(this)
        val formSubmissionRepository = FormSubmissionRepository.getInstance(this)
        val assignmentRepository = AssignmentRepository.getInstance(this)

        // The presenter registers itself with this view through setPresenter()
        CaseFileFormPresenter(this, formRepository, formSubmissionRepository, assignmentRepository, caseFileService, sessionManager, formId, badgeId, assignmentId)
        // The restored case file id and name are handed over before start(); on a fresh start both
        // are null.
        presenter!!.onCaseFileNameChanged(caseFileId, caseFileName)
        presenter!!.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the presenter's own subscriptions; the activity's image-copy subscriptions are
        // cleared separately in onPause.
        presenter!!.clearDisposables()
    }

    override fun onPause() {
        super.onPause()
        disposables.clear()
        // Pops the top back-stack entry, which is the case file lookup fragment when
        // showCaseFilesLoading has added one.
        hideCaseFileList()
    }

    /**
     * Each granted branch repeats the action that asked for the permission, using
     * currentQuestionId stored before the request.
     */
    public override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            // An empty grantResults array is treated as a denial. Both camera and storage must be
            // granted, as onAddImageClick checks both again before it launches anything.
            REQUEST_CODE_REQUEST_CAMERA_PERMISSION -> if (grantResults.size > 0 && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                if (currentQuestionId != null) {
                    onAddImageClick(currentQuestionId!!)
                }
            } else {
                showCameraPermissionDeniedDialog()
            }
            // Only the camera was requested for barcode scanning, so only the first result is
            // checked.
            REQUEST_CODE_REQUEST_BARCODE_PERMISSION -> if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (currentQuestionId != null) {
                    onScanBarcodeClick(currentQuestionId!!)
                }
            } else {
                showCameraPermissionDeniedDialog()
            }
            // A location denial offers only two ways out: finish the activity, or open the app
            // settings page.
            REQUEST_CODE_REQUEST_LOCATION_PERMISSION -> if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestLastLocation()
            } else {
                AlertDialog.Builder(this)
                    .setMessage(R.string.form_submission_permission_denied_dialog_message_location)
                    .setNegativeButton(R.string.permission_denied_dialog_button_close) { _, _ -> finish() }
                    .setPositiveButton(R.string.permission_denied_dialog_button_enable_permission) { _, _ -> VirtualBadge.openAppSettings(this@FormSubmissionActivity) }
                    .show()
            }
            else -> {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Passing false captures what is on screen into the saved JSON without writing answers to
        // the session manager.
        collectAnswers(false)

        // The presenter, not the input field, is asked for the case file id and name, so a
        // selected case file survives recreation.
        outState.putString(KEY_CASE_FILE_ID, presenter!!.caseFileId)
        outState.putString(KEY_CASE_FILE_NAME, presenter!!.getCaseFileName())

        val json = gson!!.toJson(formSubmission)
        outState.putString(KEY_FORM_SUBMISSION, json)

        outState.putString(KEY_CURRENT_IMAGE_UUID, currentImageUuid)
        outState.putString(KEY_CURRENT_QUESTION_ID, currentQuestionId)

        // putParcelable stores the key even for a null location, which is why onCreate reads it
        // back only when the key exists.
        outState.putParcelable(KEY_LAST_LOCATION, lastLocation)
        outState.putBoolean(KEY_REQUESTING_LOCATION, requestingLocation)
    }

    override fun onStart() {
        // connect() returns before the connection is made, so on a first start isConnected() is
        // false here and updates begin from onConnected instead.
        googleApiClient!!.connect()
        if (googleApiClient!!.isConnected() && !requestingLocation) {
            startLocationUpdates()
        }
        super.onStart()
    }

    override fun onStop() {
        // Disconnecting on every stop means onConnected runs again, and asks for updates again, on
        // each return to the foreground.
        googleApiClient!!.disconnect()
        super.onStop()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Only RESULT_OK is handled; a cancelled chooser leaves currentQuestionId and
            // currentImageUuid as they were.
            REQUEST_CODE_CAPTURE_IMAGE -> if (resultCode == Activity.RESULT_OK) {
                // A camera result can arrive after the activity was recreated, before showForm has
                // rebuilt the question views. In that case only the flag and any returned Uri are
                // kept, and showForm finishes loading the image once the views exist.
                val view = questionViews[currentQuestionId]
                if (view !is ImageQuestionView) {
                    awaitingImageResult = true
                    pendingImageUri = data?.data
                } else {
                    // With no image id nothing happens. Otherwise a Uri returned by the chooser
                    // (for example a gallery pick) is copied into the file named by the id on the
                    // io thread. When no Uri comes back, the file is taken to be written already
                    // through EXTRA_OUTPUT. loadImageAsync is then called from that io thread.
                    currentImageUuid?.let { imageUuid ->
                        io.reactivex.Completable
                            .fromAction {
                                val file = ImageUtils.formSubmissionImageFile(
                                    this@FormSubmissionActivity,
                                    imageUuid
                                )
                                if (data != null) {
                                    val imageUri = data.data
                                    if (imageUri != null) {
                                        ImageUtils.saveImageFromUri(
                                            this@FormSubmissionActivity,
                                            imageUri,
                                            file
                                        )
                                    }
                                }
                            }
                            .doOnSubscribe { disposable -> disposables.add(disposable) }
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .subscribe { loadImageAsync(view) }
                    }
                }
            }
            // Handled whenever data is present, whatever the result code.
            REQUEST_CODE_CAPTURE_BARCODE -> if (data != null) {
                scannedBarcode = data.getStringExtra("SCAN_RESULT")
                // The answer goes straight into the submission, because BarcodeQuestionView is not
                // read by collectAnswers. It therefore survives even when the view does not exist
                // yet.
                formSubmission!!.addValueAnswer(currentQuestionId!!, scannedBarcode!!)
                val view = questionViews[currentQuestionId!!]
                // With no barcode view yet, showForm applies the value after the form is rebuilt.
                if (view !is BarcodeQuestionView) {
                    awaitingBarcodeResult = true
                } else {
                    applyBarcodeResult(view)
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Also fires when code calls setText, so presenter updates to the name switch the buttons too.
     * An empty field shows the lookup button; any text shows the clear button.
     */
    @OnTextChanged(R.id.form_submission_input_case_file_name)
    fun onCaseFileNameInputTextChanged() {
        val text = mCaseFileNameInput.text.toString()
        if (text.length == 0) {
            clearCaseFileSelection()
        } else {
            showSelectedCaseFile()
        }
    }

    @OnClick(R.id.form_submission_button_case_file_clear)
    fun onCaseFileClearClick() {
        // The presenter decides what clearing means; it updates this view through the
        // FormSubmissionView callbacks.
        presenter!!.clearCaseFile()
    }

    @OnClick(R.id.form_submission_button_case_file_lookup)
    fun onCaseFileLookupClick() {
        // The presenter is expected to respond through showCaseFilesLoading,
        // setCaseFileListLoading and showCaseFiles.
        presenter!!.loadCaseFiles()
    }

    @OnClick(R.id.gps_location_display_button_refresh)
    fun onGpsRefreshClick() {
        // Shows the newest fix that onLocationChanged stored without displaying;
        // updateLocationText hides the button again.
        updateLocationText(lastLocation)
    }

    @OnClick(R.id.form_submission_button_submit)
    fun onSubmitClick() {
        // true also stores the yes/no and select answers in the session manager before the
        // presenter submits.
        collectAnswers(true)
        presenter!!.submit()
    }

    /**
     * Each run stamps submittedAt with the current time, so the recorded time is that of the last
     * collection. Location is overwritten only when a fix exists; otherwise the earlier latitude
     * and longitude stay.
     */
    private fun collectAnswers(saveAnswers: Boolean?) {
        formSubmission!!.submittedAt = DateTime()

        if (lastLocation != null) {
            formSubmission!!.latitude = lastLocation!!.latitude
            formSubmission!!.longitude = lastLocation!!.longitude
        }

        val sessionManager = SharedPrefsSessionManager(this)

        // Barcode and signature views are skipped here because their answers are written when the
        // scan or signature arrives. Select answers are skipped when nothing is chosen, so an
        // earlier option answer stays.
        for (questionView in questionViews.values) {
            if (questionView is ImageQuestionView) {
                val imageIds = questionView.getImageIds()
                val questionId = questionView.questionId
                formSubmission!!.addImagesAnswer(questionId, imageIds)
            } else if (questionView is TextQuestionView) {
                val value = questionView.value
                val questionId = questionView.questionId
                formSubmission!!.addValueAnswer(questionId, value)
            } else if (questionView is YesNoQuestionView) {
                val value = questionView.value
                val questionId = questionView.questionId
                formSubmission!!.addValueAnswer(questionId, value)

                if (saveAnswers!!) {
                    sessionManager.addSavedAnswer(questionId, value)
                }
            } else if (questionView is SelectQuestionView) {
                val selectedOptionId = questionView.selectedOptionId
                if (selectedOptionId != null) {
                    val questionId = questionView.questionId
                    formSubmission!!.addOptionAnswer(questionId, selectedOptionId)

                    if (saveAnswers!!) {
                        sessionManager.addSavedAnswer(questionId, selectedOptionId)
                    }
                }
            } else if (questionView is MultiSelectQuestionView) {
                val selectedOptionIds = questionView.selectedOptionIds
                val questionId = questionView.questionId
                formSubmission!!.addOptionsAnswer(questionId, selectedOptionIds)
            }
        }
    }

    /**
     * Unlike the location dialog, cancelling here only dismisses and leaves the form open.
     */
    private fun showCameraPermissionDeniedDialog() {
        AlertDialog.Builder(this@FormSubmissionActivity)
            .setMessage(R.string.form_submission_permission_denied_dialog_message_camera)
            .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }
            .setPositiveButton(R.string.permission_denied_dialog_button_enable_permission) { _, _ -> VirtualBadge.openAppSettings(this@FormSubmissionActivity) }
            .show()
    }

    // Question Views

    private fun applyBarcodeResult(barcodeQuestionView: BarcodeQuestionView) {
        // After the value is shown, the deferral state is cleared so a later showForm does not
        // apply the same scan again.
        barcodeQuestionView.setValue(scannedBarcode)
        awaitingBarcodeResult = false
        currentQuestionId = null
        scannedBarcode = null
    }

    @SuppressLint("CheckResult")
    private fun loadImageAsync(imageQuestionView: ImageQuestionView) {
        // Takes pendingImageUri and clears it, so a deferred Uri is copied only once. With no
        // image id there is nothing to load.
        val imageUri = pendingImageUri.also { pendingImageUri = null }
        val imageId = currentImageUuid ?: return

        // TODO: we need to create a legit loading type view...
        // E.g., in a RecyclerView, something like a spinner in a card

        io.reactivex.Completable.fromAction {
                val file = ImageUtils.formSubmissionImageFile(this@FormSubmissionActivity, imageId)
                imageUri?.let { ImageUtils.saveImageFromUri(this@FormSubmissionActivity, it, file) }
                ImageUtils.fixOrientation(file)
            }
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .doOnSubscribe { disposable -> disposables.add(disposable) }
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .subscribe { imageQuestionView.addImage(imageId) }

        // Cleared right away rather than after the copy, which is possible because the background
        // work already captured imageId and imageUri.
        awaitingImageResult = false
        currentQuestionId = null
        currentImageUuid = null
    }

    private fun addQuestionView(question: Question) {
        // The answer comes from the submission, so restored or previously collected values prefill
        // the new view.
        val answer = formSubmission!!.getAnswerForQuestionId(question.id!!)

        var view: QuestionView? = null
        when (question.type) {
            Question.Type.TEXT -> view = TextQuestionView(this, question, answer)
            Question.Type.YES_NO -> view = YesNoQuestionView(this, question, answer)
            Question.Type.SELECT -> view = SelectQuestionView(this, question, answer)
            Question.Type.MULTI_SELECT -> view = MultiSelectQuestionView(this, question, answer)
            // Barcode, signature and image views route their button clicks back to this activity
            // through the listeners set here.
            Question.Type.BARCODE -> {
                val barcodeQuestionView = BarcodeQuestionView(this, question, answer)
                barcodeQuestionView.setOnScanBarcodeClickListener(this)
                view = barcodeQuestionView
            }
            Question.Type.SIGNATURE -> {
                val signatureQuestionView = SignatureQuestionView(this, question, answer)
                signatureQuestionView.setOnSaveSignatureClickListener(this)
                view = signatureQuestionView
            }
            Question.Type.IMAGE -> {
                val imageQuestionView = ImageQuestionView(this, question, answer)
                imageQuestionView.setOnAddImageClickListener(this)
                view = imageQuestionView
            }
            // TODO: unknown question...
            // ...just log it, but don't add a view
            else -> ErrorLogger.logError("Unknown question type")
        }

        if (view != null) {
            mQuestionsLayout.addView(view)
            // put replaces any earlier view under the same question id.
            questionViews.put(question.id!!, view)
        }
    }

    // GPS

    private fun updateLocationText(location: Location?) {
        // Hidden because the text about to be shown matches the newest fix.
        mRefreshButton.visibility = View.GONE

        if (location == null) {
            mGpsText.text = null
            mAccuracyText.text = null
        } else {
            val lat = location.latitude
            val lng = location.longitude
            val accuracy = location.accuracy

            // For example, latitude 52.37 and longitude 4.89 give "52.37, 4.89".
            val coords = String.format("%s, %s", lat.toString(), lng.toString())
            mGpsText.text = coords

            // Location.getAccuracy is in meters and is formatted into the accuracy string
            // resource.
            val gpsAccuracyText = getString(R.string.gps_location_display_text_accuracy_with_meters, accuracy.toString())
            mAccuracyText.text = gpsAccuracyText
        }
    }

    private fun requestLocationPermission() {
        ActivityCompat.requestPermissions(
            this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            REQUEST_CODE_REQUEST_LOCATION_PERMISSION
        )
    }

    /**
     * Without permission it asks for it, and a grant comes back through
     * onRequestPermissionsResult, which calls this method again.
     */
    private fun requestLastLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission()
        } else {
            LocationServices.FusedLocationApi.getLastLocation(googleApiClient!!)
            startLocationUpdates()
        }
    }

    /**
     * Checks permission again because onStart can call this directly.
     */
    protected fun startLocationUpdates() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission()
            return
        }
        // Set before the request so onStart will not ask for updates twice while connected.
        requestingLocation = true
        // This activity is the listener, so fixes arrive in onLocationChanged.
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient!!, locationRequest!!, this)
    }

    /**
     * The first fix is shown at once. Later fixes are stored silently for collectAnswers and
     * getLastLocation and only reveal the refresh button, so the text does not jump while the user
     * reads it.
     */
    override fun onLocationChanged(location: Location) {
        if (lastLocation == null) {
            lastLocation = location
            updateLocationText(lastLocation)
        } else {
            lastLocation = location
            mRefreshButton.visibility = View.VISIBLE
        }
    }

    /**
     * Starts the location flow once the client is connected. Without permission the request dialog
     * appears, and its result continues in onRequestPermissionsResult.
     */
    override fun onConnected(connectionHint: Bundle?) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission()
        } else {
            requestLastLocation()
        }
    }

    override fun onConnectionSuspended(cause: Int) {

    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {

    }

    // View methods
    // TODO: maybe a #bind() instead?

    override fun clearCaseFileSelection() {
        // With no case file chosen, only the lookup button is offered.
        ViewUtils.setVisible(mCaseFileLookupButton, true)
        ViewUtils.setVisible(mCaseFileClearButton, false)
    }

    /**
     * Once a name is present, only the clear button is offered.
     */
    override fun showSelectedCaseFile() {
        ViewUtils.setVisible(mCaseFileLookupButton, false)
        ViewUtils.setVisible(mCaseFileClearButton, true)
    }

    override fun showFormError() {
        // Indefinite, so it stays until the user taps retry, which calls presenter.start again.
        Snackbar.make(mQuestionsLayout, "Error loading form", Snackbar.LENGTH_INDEFINITE)
            .setAction(R.string.snackbar_action_retry) { presenter!!.start() }
            .setActionTextColor(Color.WHITE)
            .show()
    }

    override fun showForm(form: Form) {
        // Clears old views so a retried load does not stack a second copy of the questions.
        mQuestionsLayout.removeAllViews()

        mToolbar.title = form.name

        for (question in form.questions) {
            addQuestionView(question)
        }

        // Initiated loading an image in the background
        if (awaitingImageResult) {
            // Finishes a camera result that arrived before the views existed. It throws if the
            // remembered question id does not map to an image view.
            val view = questionViews[currentQuestionId] as? ImageQuestionView
                ?: throw IllegalStateException("question view for mCurrentQuestionId was not an ImageQuestionView")
            loadImageAsync(view)
        } else if (awaitingBarcodeResult) {
            // Finishes a deferred barcode scan in the same way, throwing if the id does not map to
            // a barcode view.
            val view = questionViews[currentQuestionId] as? BarcodeQuestionView
                ?: throw IllegalStateException("question view for mCurrentQuestionId was not an BarcodeQuestionView")
            applyBarcodeResult(view)
        }
    }

    override fun showCaseFilesLoading() {
        val fragmentManager = supportFragmentManager
        val dialogFragment = CaseFileLookupDialogFragment.newInstance()
        val transaction = fragmentManager.beginTransaction()
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        // The fragment goes into the content root with a back-stack entry, so hideCaseFileList's
        // popBackStack or the back button removes it. The tag lets later calls find it.
        transaction
            .add(android.R.id.content, dialogFragment, CASE_FILE_LOOKUP_DIALOG_FRAGMENT_TAG)
            .addToBackStack(null)
            .commit()
    }

    override fun hideCaseFileList() {
        // Pops whatever entry is on top of the back stack; with no entry it does nothing.
        supportFragmentManager.popBackStack()
    }

    override fun setCaseFileListLoading(visible: Boolean) {
        // Does nothing if the lookup fragment is not showing, for example after it was popped.
        val fragment = supportFragmentManager.findFragmentByTag(CASE_FILE_LOOKUP_DIALOG_FRAGMENT_TAG)
        if (fragment is CaseFileLookupDialogFragment) {
            fragment.setProgressVisible(visible)
        }
    }

    override fun showCaseFiles(caseFiles: List<CaseFile>) {
        Preconditions.checkNotNull(caseFiles, "caseFiles cannot be null")

        // Results that arrive after the lookup fragment was closed are dropped.
        val fragment = supportFragmentManager.findFragmentByTag(CASE_FILE_LOOKUP_DIALOG_FRAGMENT_TAG)
        if (fragment is CaseFileLookupDialogFragment) {
            fragment.setCaseFiles(caseFiles)
        }
    }

    override fun getFormSubmission(): FormSubmission? {
        // false keeps the session manager untouched; each call refreshes submittedAt and the
        // answers from the views.
        collectAnswers(false)
        return formSubmission
    }

    override fun isFormValid(): Boolean {
        var valid = true
        // Every view is checked rather than stopping at the first gap, and one toast covers all
        // missing answers.
        for (view in questionViews.values) {
            if (view.isRequired() && !view.isAnswered()) {
                valid = false
            }
        }
        if (!valid) {
            Toast.makeText(this, "Some form fields are required.", Toast.LENGTH_SHORT).show()
        }
        return valid
    }

    override fun getCaseFileName(): String {
        // Returns whatever the input holds, whether typed by the user or set by showCaseFileName
        // or setCaseFileNameText.
        return mCaseFileNameInput.text.toString()
    }

    override fun setCaseFileNameText(caseFileName: String?) {
        mCaseFileNameInput.setText(caseFileName)
    }

    override fun setLoading(visible: Boolean) {
        // TODO: add progress bar?
    }

    override fun setCaseFileSelectionEnabled(enabled: Boolean) {
        mCaseFileNameInput.isEnabled = enabled
    }

    override fun getLastLocation(): Location? {
        // May be newer than the fix on screen; see onLocationChanged.
        return lastLocation
    }

    override fun setPresenter(presenter: FormSubmissionPresenter) {
        // Called from the presenter's constructor during onCreate.
        this.presenter = Preconditions.checkNotNull(presenter, "presenter cannot be null")
    }

    override fun onBackClick() {
        // Invoked by the lookup fragment; the presenter decides how to close it, usually through
        // hideCaseFileList.
        presenter!!.closeCaseFileLookup()
    }

    override fun onCaseFileSelected(caseFile: CaseFile) {
        Preconditions.checkNotNull(caseFile, "caseFile cannot be null")
        // Passes the chosen case file to the presenter, which is expected to answer with
        // showCaseFileName.
        presenter!!.onCaseFileSelected(caseFile)
    }

    override fun showCaseFileName(caseFileName: String) {
        // After a selection the name input is disabled and both buttons are hidden. Only
        // setCaseFileSelectionEnabled re-enables the input.
        mCaseFileNameInput.isEnabled = false
        mCaseFileNameInput.setText(caseFileName)
        // The whole button frame is hidden, not just one button, so neither lookup nor clear is
        // reachable afterwards.
        mCaseFileButtonsLayout.visibility = View.GONE
    }

    override fun onFormSubmitted() {
        // Not cancelable, so OK is the only way out, and it finishes the activity.
        AlertDialog.Builder(this@FormSubmissionActivity)
            .setTitle(R.string.form_submission_submit_success_title)
            .setMessage(R.string.form_submission_submit_success_message)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok) { dialog, _ ->
                dialog.dismiss()
                finish()
            }
            .show()
    }

    override fun onAddImageClick(questionId: String) {
        Preconditions.checkNotNull(questionId, "questionId cannot be null")

        // Both camera and storage access are needed before the chooser opens; otherwise a request
        // is made and the grant handler calls this method again.
        if (!PermissionUtils.hasPermissions(
                this,
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
        ) {
            // Remembered so the request can be resumed once the permissions are granted
            currentQuestionId = questionId
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE),
                REQUEST_CODE_REQUEST_CAMERA_PERMISSION
            )
        } else {
            // Create filename and display dialog to select camera type
            val imageUuid = UUID.randomUUID().toString()
            // Both ids are stored before launching so onActivityResult and showForm know where the
            // image belongs.
            currentQuestionId = questionId
            currentImageUuid = imageUuid

            // The Uri for the uuid-named file is given to the chooser and as EXTRA_OUTPUT. The
            // flags grant the receiving app read and write access to that Uri, replacing any flags
            // the chooser intent had.
            val outputFile = ImageUtils.formSubmissionImageFile(this, imageUuid)
            val outputUri = ImageUtils.getFileUri(this, outputFile)

            val title = getString(R.string.image_chooser_title)
            val target = ImageUtils.createImageChooser(this@FormSubmissionActivity, outputUri, title)
            target.putExtra(MediaStore.EXTRA_OUTPUT, outputUri)
            target.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            startActivityForResult(target, REQUEST_CODE_CAPTURE_IMAGE)
        }
    }

    override fun onScanBarcodeClick(questionId: String) {
        Preconditions.checkNotNull(questionId, "questionId cannot be null")

        // Scanning needs only the camera; on denial, the grant handler calls this method again
        // with currentQuestionId.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            currentQuestionId = questionId
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.CAMERA),
                REQUEST_CODE_REQUEST_BARCODE_PERMISSION
            )
        } else {
            // Display barcode scanner
            currentQuestionId = questionId
            // The scanner is started by explicit class with the scan action and history saving
            // off; its text returns under "SCAN_RESULT", read in onActivityResult.
            val target = Intent(applicationContext, CaptureActivity::class.java)
            target.action = "com.google.zxing.client.android.SCAN"
            target.putExtra("SAVE_HISTORY", false)
            startActivityForResult(target, REQUEST_CODE_CAPTURE_BARCODE)
        }
    }

    override fun onSignatureSaved(questionId: String, bitmap: Bitmap) {
        // Each save gets a new uuid file, so an earlier signature file is not overwritten but is
        // no longer referenced by the answer.
        val imageId = UUID.randomUUID().toString()
        val outputFile = ImageUtils.formSubmissionImageFile(this, imageId)

        try {
            val out = FileOutputStream(outputFile)
            // JPEG at quality 100, the highest setting Bitmap.compress takes.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
            out.flush()
            out.close()
        } catch (e: IOException) {
            e.printStackTrace()
            return
        }

        val imageIds = ArrayList<String>()
        imageIds.add(imageId)
        // The answer becomes a one-item list holding only the new signature image.
        formSubmission!!.addImagesAnswer(questionId, imageIds)
        // The cast throws if the id does not belong to a signature view.
        val signatureQuestionView = questionViews[questionId] as SignatureQuestionView
        signatureQuestionView.setImageFromId(imageId)
    }

    companion object {
        /**
         * Intent extra keys read in onCreate; the assignment id is optional.
         */
        const val EXTRA_BADGE_ID = "com.lanvinor.virtualbadge.extras.formsubmission.badge_id"
        const val EXTRA_FORM_ID = "com.lanvinor.virtualbadge.extras.formsubmission.form_id"
        const val EXTRA_ASSIGNMENT_ID = "com.lanvinor.virtualbadge.extras.formsubmission.assignment_id"

        /**
         * Saved-state keys shared by onSaveInstanceState and onCreate.
         */
        private const val KEY_CASE_FILE_ID = "caseFileId"
        private const val KEY_CASE_FILE_NAME = "caseFileName"
        private const val KEY_FORM_SUBMISSION = "formSubmissionJson"
        private const val KEY_CURRENT_QUESTION_ID = "currentQuestionId"
        private const val KEY_CURRENT_IMAGE_UUID = "currentImageUUID"
        private const val KEY_LAST_LOCATION = "lastLocation"
        private const val KEY_REQUESTING_LOCATION = "requestingLocation"

        /**
         * Permission request codes, matched in onRequestPermissionsResult.
         */
        private const val REQUEST_CODE_REQUEST_LOCATION_PERMISSION = 300
        private const val REQUEST_CODE_REQUEST_CAMERA_PERMISSION = 400
        private const val REQUEST_CODE_REQUEST_BARCODE_PERMISSION = 500

        /**
         * Activity result codes, matched in onActivityResult.
         */
        private const val REQUEST_CODE_CAPTURE_IMAGE = 100
        private const val REQUEST_CODE_CAPTURE_BARCODE = 200

        /**
         * Tag used to add the lookup fragment and find it again.
         */
        private const val CASE_FILE_LOOKUP_DIALOG_FRAGMENT_TAG = "caseFileLookupDialogFragment"

        @JvmStatic
        @Suppress("MemberVisibilityCanPrivate")
        fun createIntent(context: Context, badgeId: String, formId: String): Intent {
            // Has no assignment id, so onCreate reads null and the submission carries none.
            val intent = Intent(context, FormSubmissionActivity::class.java)
            intent.putExtra(EXTRA_BADGE_ID, badgeId)
            intent.putExtra(EXTRA_FORM_ID, formId)
            return intent
        }

        fun createIntentWithAssignment(context: Context, badgeId: String, formId: String, assignmentId: String): Intent {
            // Builds the same intent as createIntent and adds the assignment id, which onCreate
            // stores on the new submission.
            val intent = createIntent(context, badgeId, formId)
            intent.putExtra(EXTRA_ASSIGNMENT_ID, assignmentId)
            return intent
        }
    }
}
