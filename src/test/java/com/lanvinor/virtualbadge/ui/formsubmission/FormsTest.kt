/*
 * Exercises the form screens under Robolectric, signed in as Ann with badge b-ann. It covers the
 * forms list, filling and submitting a form, the location fix, case file lookup, permission
 * refusals and the read-only view of a completed submission. Most tests first call loadBadge so
 * the badge's forms and related data are in the local database, then build an activity and settle.
 * Helpers find questions by their prompt text, walk view trees for dialog options, and imitate the
 * camera, the signature pad and a short scrolling screen. Results are checked on views, in the
 * repositories' pending submissions and on image files in app storage.
 */
package com.lanvinor.virtualbadge.ui.formsubmission

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.badge.support.ImageUtils
import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.android.material.R as MaterialR
import com.journeyapps.barcodescanner.CaptureActivity
import com.lanvinor.virtualbadge.R
import com.lanvinor.virtualbadge.data.CurrentUser
import com.lanvinor.virtualbadge.data.repositories.AssignmentRepository
import com.lanvinor.virtualbadge.data.repositories.BootstrapRepository
import com.lanvinor.virtualbadge.data.repositories.FormSubmissionRepository
import com.lanvinor.virtualbadge.data.repositories.dbhelpers.BaseDbHelper
import com.lanvinor.virtualbadge.ui.formsubmission.questionviews.QuestionView
import com.lanvinor.virtualbadge.ui.formsubmission.viewonly.CompletedFormSubmissionActivity
import com.lanvinor.virtualbadge.ui.forms.FormsActivity
import java.io.File
import java.net.URL
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.jsonOf
import testing.AppTest

@RunWith(RobolectricTestRunner::class)
class FormsTest : AppTest() {
    init {
        // Set in init so the session exists before any repository or activity reads it.
        session.currentUser = CurrentUser("u-ann", "token-ann", "Ann", "Lee", "ann@example.com", "5550100", 1)
        session.currentBadgeId = "b-ann"
    }

    /** The badge's forms, assignments and sites, as Home loads them when the badge is picked. */
    private fun loadBadge() = BootstrapRepository.getInstance(app).loadBootstrap("b-ann").blockingGet()

    private fun form(assignmentId: String? = null): FormSubmissionActivity {
        // Both intents open form f-safety for b-ann. The second also ties the submission to an
        // assignment.
        val intent = if (assignmentId == null) FormSubmissionActivity.createIntent(app, "b-ann", "f-safety")
        else FormSubmissionActivity.createIntentWithAssignment(app, "b-ann", "f-safety", assignmentId)
        return Robolectric.buildActivity(FormSubmissionActivity::class.java, intent).setup().get().also { settle() }
    }

    private fun FormSubmissionActivity.question(prompt: String): QuestionView {
        // Every child of the questions layout must be a QuestionView or the cast fails. single()
        // fails unless exactly one prompt matches.
        val questions = findViewById<ViewGroup>(R.id.layout_questions)
        return (0 until questions.childCount).map { questions.getChildAt(it) as QuestionView }
                .single { it.findViewById<TextView>(R.id.question_view_text_prompt).text.toString() == prompt }
    }

    /**
     * The newest dialog, which must be an AppCompat AlertDialog.
     */
    private fun alert() = ShadowDialog.getLatestDialog() as AlertDialog

    /** The views of a kind under root, in order. */
    private fun <V : View> views(root: View, type: Class<V>): List<V> = listOfNotNull(type.takeIf { it.isInstance(root) }?.cast(root)) +
            if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it), type) } else emptyList()

    private inline fun <reified V : View> views(root: View) = views(root, V::class.java)

    /**
     * Searches the whole dialog window and ticks every box whose label is named. Names with no
     * matching box are ignored.
     */
    private fun check(dialog: AlertDialog, vararg options: String) =
            views<CheckBox>(dialog.window!!.decorView).filter { it.text.toString() in options }.forEach { it.isChecked = true }

    /** The camera app takes a photo into the file that the chooser's intent names, and returns. */
    private fun takePhoto(form: FormSubmissionActivity) {
        click(form.question("Photo of the area").findViewById(R.id.questionViewImageAddButton))
        val chooser = shadowOf(form).nextStartedActivityForResult
        // The chooser lists the camera among its initial intents. single() fails unless exactly
        // one is an image capture.
        val camera = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.map { it as Intent }
                .single { it.action == MediaStore.ACTION_IMAGE_CAPTURE }
        val uri = camera.getParcelableExtra<android.net.Uri>(MediaStore.EXTRA_OUTPUT)!!
        // Writes the photo bytes to filesDir/forms under the output URI's last segment, the file
        // the form then reads. The result carries no data, because the photo travels through
        // EXTRA_OUTPUT.
        File(app.filesDir, "forms/" + uri.lastPathSegment).writeBytes(URL(server.baseUrl + "organizations/org-harbor/logo").readBytes())
        shadowOf(form).receiveResult(chooser.intent, Activity.RESULT_OK, null)
        settle()
    }

    private fun sign(form: FormSubmissionActivity) {
        click(form.question("Signature").findViewById(R.id.question_view_new_signature_button))
        val dialog = ShadowDialog.getLatestDialog()
        val pad = dialog.findViewById<SignaturePad>(R.id.question_view_signature_pad)
        // The pad has no size in a test until it is measured and laid out, so it gets 400 by 200
        // by hand. Then one stroke runs from x=20 to x=380 at y=100.
        pad.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
        pad.layout(0, 0, 400, 200)
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 20f, MotionEvent.ACTION_MOVE to 200f, MotionEvent.ACTION_UP to 380f)) {
            pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 100f, 0))
        }
        click(dialog.findViewById(R.id.save_button))
    }

    /** Lays the list out as a short screen would, then scrolls it to its end a little at a time, recycling its rows. */
    private fun scrollToEnd(list: RecyclerView, layOut: () -> Unit = {}): List<View> {
        // An exact 1080 by 300 size leaves room for only a few rows. layOut runs after this first
        // layout, so the caller can grab a row while it is still bound to its first item.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 300)
        layOut()
        // 80 steps of 40 px scroll up to 3200 px. Small steps let rows leave the screen and be
        // reused, and only the rows still attached at the end are returned.
        repeat(80) { list.scrollBy(0, 40) }
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    @Test
    fun formsListTheBadgesFormsAndOneOpensWithItsQuestionsInOrder() {
        loadBadge()
        val forms = Robolectric.buildActivity(FormsActivity::class.java, FormsActivity.createIntent(app, "b-ann")).setup().get()
        settle()
        val row = forms.row(R.id.forms_recycler, 0)
        assertEquals("Daily safety check", row.findViewById<TextView>(R.id.row_text_text_view).text.toString())
        click(row)

        val opened = shadowOf(forms).nextStartedActivity
        val form = Robolectric.buildActivity(FormSubmissionActivity::class.java, opened).setup().get()
        settle()
        assertEquals("Daily safety check", form.findViewById<Toolbar>(R.id.form_submission_toolbar).title)
        val questions = form.findViewById<ViewGroup>(R.id.layout_questions)
        // All seven questions, in the form's order.
        assertEquals(listOf("Notes", "Protective equipment worn?", "Area", "Hazards seen", "Equipment tag", "Photo of the area", "Signature"),
                (0 until questions.childCount).map { questions.getChildAt(it).findViewById<TextView>(R.id.question_view_text_prompt).text.toString() })
    }

    @Test
    fun loadErrorsOfTheListAndTheFormOfferRetry() {
        val database = BaseDbHelper(app).writableDatabase
        // A form row with unreadable JSON makes the list load fail.
        database.execSQL("INSERT INTO forms (_id, form_id, badge_id, form_json) VALUES (?, ?, ?, ?)", arrayOf("f-old", "f-old", "b-ann", "{"))
        val forms = Robolectric.buildActivity(FormsActivity::class.java, FormsActivity.createIntent(app, "b-ann")).setup().get()
        settle()
        assertEquals("Error loading forms", forms.findViewById<TextView>(MaterialR.id.snackbar_text).text.toString())
        database.execSQL("DELETE FROM forms WHERE form_id = ?", arrayOf("f-old"))
        // Reloading the badge after deleting the bad row lets the retry action show the one form.
        loadBadge()
        click(forms.findViewById(MaterialR.id.snackbar_action))
        assertEquals(1, forms.findViewById<RecyclerView>(R.id.forms_recycler).adapter!!.itemCount)

        // the stored form cannot be read
        database.execSQL("UPDATE forms SET form_json = ? WHERE form_id = ?", arrayOf("{", "f-safety"))
        val form = form()
        assertEquals("Error loading form", form.findViewById<TextView>(MaterialR.id.snackbar_text).text.toString())
        // Reloading the badge restores f-safety's stored JSON, so the retry shows all seven
        // questions.
        loadBadge()
        click(form.findViewById(MaterialR.id.snackbar_action))
        assertEquals(7, form.findViewById<ViewGroup>(R.id.layout_questions).childCount)
    }

    @Test
    fun everyQuestionTypeIsAnsweredAndTheSubmissionSaved() {
        loadBadge()
        imageApps()
        // Granted up front so the photo button goes straight to the chooser.
        shadowOf(app).grantPermissions(CAMERA, READ_EXTERNAL_STORAGE)
        val form = form()

        form.question("Notes").findViewById<EditText>(R.id.question_view_text_value).setText("All clear")
        form.question("Protective equipment worn?").findViewById<RadioButton>(R.id.question_view_yes_radio_button).isChecked = true
        click(form.question("Area"))
        views<RadioButton>(alert().window!!.decorView).single { it.text == "South yard" }.performClick()
        settle()
        assertEquals("South yard", form.question("Area").findViewById<TextView>(R.id.question_view_select_selected_value).text.toString())
        click(form.question("Hazards seen"))
        // Two options are ticked, and the positive button confirms them. They are shown joined by
        // a comma.
        check(alert(), "Spill", "Work at height")
        click(alert().getButton(AlertDialog.BUTTON_POSITIVE))
        assertEquals("Spill, Work at height", form.question("Hazards seen").findViewById<TextView>(R.id.question_view_multi_select_selected_values).text.toString())

        click(form.question("Equipment tag").findViewById(R.id.question_view_barcode_button))
        val scan = shadowOf(form).nextStartedActivityForResult
        assertEquals(CaptureActivity::class.java.name, scan.intent.component!!.className)
        // The scanner's answer arrives in the SCAN_RESULT extra and fills the text answer.
        shadowOf(form).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "CRANE-0042"))
        settle()
        assertEquals("CRANE-0042", form.question("Equipment tag").findViewById<TextView>(R.id.question_view_text_value).text.toString())

        sign(form)
        takePhoto(form)
        takePhoto(form)
        val photos = form.question("Photo of the area").findViewById<ViewGroup>(R.id.questionViewImageLayout)
        assertEquals(2, photos.childCount)
        // Each photo view's tag is its image id. Clicking it asks to delete, and confirming also
        // removes its file.
        val deleted = photos.getChildAt(1).tag as String
        click(photos.getChildAt(1))
        click(alert().getButton(AlertDialog.BUTTON_POSITIVE))
        assertEquals(1, photos.childCount)
        assertFalse(ImageUtils.formSubmissionImageFile(app, deleted).exists())
        form.findViewById<EditText>(R.id.form_submission_input_case_file_name).setText("Berth 3")

        click(form.findViewById(R.id.form_submission_button_submit))
        // Submitting asks for confirmation before saving and closing.
        click(alert().getButton(AlertDialog.BUTTON_POSITIVE))
        assertTrue(form.isFinishing)

        val saved = FormSubmissionRepository.getInstance(app).pendingFormSubmissions.blockingFirst().single()
        assertEquals("Berth 3", saved.caseFileName)
        assertEquals("All clear", saved.getAnswerForQuestionId("q-notes").value)
        assertEquals("Yes", saved.getAnswerForQuestionId("q-ppe").value)
        assertEquals(listOf("o-south"), saved.getAnswerForQuestionId("q-area").optionIds)
        assertEquals(listOf("o-spill", "o-height"), saved.getAnswerForQuestionId("q-hazards").optionIds)
        assertEquals("CRANE-0042", saved.getAnswerForQuestionId("q-tag").value)
        // One photo and one signature are left, each with a non-empty file. They are also queued
        // as pending answer images.
        val images = saved.getAnswerForQuestionId("q-photo").imageIds + saved.getAnswerForQuestionId("q-sign").imageIds
        assertEquals(2, images.size)
        assertTrue(images.all { ImageUtils.formSubmissionImageFile(app, it).length() > 0 })
        assertEquals(images.toSet(), FormSubmissionRepository.getInstance(app).pendingAnswerImages.blockingFirst().map { it.id }.toSet())
    }

    @Test
    fun requiredAnswersAndMultiSelectCancel() {
        loadBadge()
        val form = form()
        click(form.question("Hazards seen"))
        check(alert(), "Noise")
        // Cancelling drops the ticked option, so nothing is shown.
        click(alert().getButton(AlertDialog.BUTTON_NEGATIVE))
        assertEquals("", form.question("Hazards seen").findViewById<TextView>(R.id.question_view_multi_select_selected_values).text.toString())

        // Required questions are still unanswered, so a toast explains and nothing is saved.
        click(form.findViewById(R.id.form_submission_button_submit))

        assertEquals("Some form fields are required.", ShadowToast.getTextOfLatestToast())
        assertFalse(form.isFinishing)
        assertTrue(FormSubmissionRepository.getInstance(app).pendingFormSubmissions.blockingFirst().isEmpty())
    }

    @Test
    fun locationFixAndCaseFileLookup() {
        loadBadge()
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        val form = form()
        // A simulated GPS fix with 8 m accuracy. It should appear on screen and on the submission.
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 45.505; longitude = -73.56; accuracy = 8f; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        settle()
        assertEquals("45.505, -73.56", form.findViewById<TextView>(R.id.gps_location_display_text_gps).text.toString())
        assertTrue(form.findViewById<TextView>(R.id.gps_location_display_text_accuracy).text.contains("8.0"))
        assertEquals(45.505, form.getFormSubmission()!!.latitude!!, 1e-9)

        click(form.findViewById(R.id.form_submission_button_case_file_lookup))
        // The lookup dialog lists only case files near the fix.
        val list = form.supportFragmentManager.findFragmentByTag("caseFileLookupDialogFragment")!!
                .requireView().findViewById<RecyclerView>(R.id.case_file_lookup_dialog_recycler)
        // near the fix: the crane, not the tool shed
        assertEquals(1, list.adapter!!.itemCount)
        click(list.row(0))
        // Picking a case file fills the name and locks the field. Clearing unlocks and empties it.
        val caseFile = form.findViewById<EditText>(R.id.form_submission_input_case_file_name)
        assertEquals("Pier 7 crane", caseFile.text.toString())
        assertFalse(caseFile.isEnabled)

        click(form.findViewById(R.id.form_submission_button_case_file_clear))
        assertTrue(caseFile.isEnabled)
        assertEquals("", caseFile.text.toString())
    }

    @Test
    fun caseFileRowsShowOnlyTheirOwnLastForm() {
        // An earlier submission for the crane, by Bob, gives only that row a last-form line.
        server.store.formSubmissions["s-old"] = jsonOf("id" to "s-old", "form_id" to "f-safety", "case_file_id" to "cf-crane",
                "submitted_by" to "Bob Stone", "submitted_at" to "2026-12-11T14:30:00.000Z")
        (1..12).forEach { server.store.caseFiles += jsonOf("id" to "cf-bay-$it", "organization_id" to "org-harbor", "name" to "Bay $it") }
        loadBadge()
        val form = form()
        click(form.findViewById(R.id.form_submission_button_case_file_lookup))
        val list = form.supportFragmentManager.findFragmentByTag("caseFileLookupDialogFragment")!!
                .requireView().findViewById<RecyclerView>(R.id.case_file_lookup_dialog_recycler)
        fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

        lateinit var crane: View
        val shown = scrollToEnd(list) {
            // The crane row is captured at position 0 while still bound to the crane.
            crane = list.findViewHolderForAdapterPosition(0)!!.itemView
            assertTrue(crane.text(R.id.row_case_file_last_form_info).endsWith("by Bob Stone"))
        }

        // The same view later shows a Bay row, so it was reused. Every row shown at the end,
        // including that one, has an empty last-form line.
        assertTrue(shown.any { it === crane && it.text(R.id.row_case_file_name).startsWith("Bay") })
        assertEquals(shown.map { "" }, shown.map { it.text(R.id.row_case_file_last_form_info) })
    }

    @Test
    fun failedCaseFileLookupLeavesTheFieldToType() {
        loadBadge()
        val form = form()
        // The form is already loaded, so only the lookup request fails.
        server.stop()

        click(form.findViewById(R.id.form_submission_button_case_file_lookup))

        val lookup = form.supportFragmentManager.findFragmentByTag("caseFileLookupDialogFragment")!!.requireView()
        // The failed lookup hides its progress and lists nothing. Going back leaves the field
        // editable.
        assertFalse(lookup.findViewById<View>(R.id.case_file_lookup_dialog_progress).isShown)
        assertEquals(0, lookup.findViewById<RecyclerView>(R.id.case_file_lookup_dialog_recycler).adapter!!.itemCount)
        form.onBackClick()
        settle()
        assertTrue(form.findViewById<EditText>(R.id.form_submission_input_case_file_name).isEnabled)
    }

    @Test
    fun deniedLocationOffersCloseOrTheSettings() {
        loadBadge()
        val form = form()
        // The form asks for fine location as it opens.
        val asked = shadowOf(form).lastRequestedPermission
        assertEquals(listOf(ACCESS_FINE_LOCATION), asked.requestedPermissions.toList())

        // The first denial's dialog leads to the app settings. The second denial's negative button
        // closes the form.
        form.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        click(alert().getButton(AlertDialog.BUTTON_POSITIVE))
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(form).nextStartedActivity.action)
        form.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        click(alert().getButton(AlertDialog.BUTTON_NEGATIVE))
        assertTrue(form.isFinishing)
    }

    @Test
    fun cameraWithoutStorageOffersTheSettings() {
        loadBadge()
        imageApps()
        val form = form()
        click(form.question("Photo of the area").findViewById(R.id.questionViewImageAddButton))
        val asked = shadowOf(form).lastRequestedPermission
        assertEquals(listOf(CAMERA, READ_EXTERNAL_STORAGE), asked.requestedPermissions.toList())

        shadowOf(app).grantPermissions(CAMERA)
        // Only the camera is granted. No new request is made, and a dialog offers the settings.
        form.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))

        assertSame(asked, shadowOf(form).lastRequestedPermission)
        click(alert().getButton(AlertDialog.BUTTON_POSITIVE))
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(form).nextStartedActivity.action)
    }

    @Test
    fun pictureReturnedToTheRecreatedFormIsKept() {
        loadBadge()
        imageApps()
        shadowOf(app).grantPermissions(CAMERA, READ_EXTERNAL_STORAGE)
        val controller = Robolectric.buildActivity(FormSubmissionActivity::class.java, FormSubmissionActivity.createIntent(app, "b-ann", "f-safety")).setup()
        settle()
        click(controller.get().question("Photo of the area").findViewById(R.id.questionViewImageAddButton))
        val chooser = shadowOf(controller.get()).nextStartedActivityForResult

        // the form is recreated while the gallery is open, and the picture comes back before the form has loaded again
        BaseDbHelper(app).writableDatabase.execSQL("DELETE FROM forms WHERE form_id = ?", arrayOf("f-safety"))
        // The recreated form has no stored form to load until loadBadge below.
        val form = controller.recreate().get()
        val picked = File(app.cacheDir, "picked.png").apply { writeBytes(URL(server.baseUrl + "organizations/org-harbor/logo").readBytes()) }
        // A gallery pick arrives as a file URI in the result data.
        shadowOf(form).callOnActivityResult(chooser.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        loadBadge()
        settle()

        val photos = form.question("Photo of the area").findViewById<ViewGroup>(R.id.questionViewImageLayout)
        // The picture was kept until the form loaded and then shown.
        assertEquals(1, photos.childCount)
        assertTrue(ImageUtils.formSubmissionImageFile(app, photos.getChildAt(0).tag as String).length() > 0)
    }

    @Test
    fun submittingForAnAssignmentCompletesItAndRemembersTheAnswers() {
        loadBadge()
        val form = form(assignmentId = "a-crane")
        val caseFile = form.findViewById<EditText>(R.id.form_submission_input_case_file_name)
        // The assignment pre-fills its case file and locks the field.
        assertEquals("Pier 7 crane", caseFile.text.toString())
        assertFalse(caseFile.isEnabled)
        form.question("Notes").findViewById<EditText>(R.id.question_view_text_value).setText("Crane checked")
        form.question("Protective equipment worn?").findViewById<RadioButton>(R.id.question_view_yes_radio_button).isChecked = true
        click(form.question("Area"))
        views<RadioButton>(alert().window!!.decorView).single { it.text == "North yard" }.performClick()
        settle()

        click(form.findViewById(R.id.form_submission_button_submit))
        click(alert().getButton(AlertDialog.BUTTON_POSITIVE))

        // Submitting marks the assignment completed and stores the case file id on the pending
        // submission.
        val assignment = AssignmentRepository.getInstance(app).getAssignment("a-crane").blockingFirst()
        assertTrue(assignment.isCompleted)
        assertEquals("Pier 7 crane", assignment.formSubmissions.single().caseFileName)
        assertEquals("cf-crane", FormSubmissionRepository.getInstance(app).pendingFormSubmissions.blockingFirst().single().caseFileId)
        // A new form for the same form id starts with the earlier answers.
        val again = form()
        assertTrue(again.question("Protective equipment worn?").findViewById<RadioButton>(R.id.question_view_yes_radio_button).isChecked)
        assertEquals("North yard", again.question("Area").findViewById<TextView>(R.id.question_view_select_selected_value).text.toString())
    }

    @Test
    fun completedSubmissionShowsItsDetailsAndAnswers() {
        server.store.answerImages["img-old"] = URL(server.baseUrl + "organizations/org-harbor/logo").readBytes()
        // An existing s-old in the store is kept as it is.
        server.store.formSubmissions["s-old"] = server.store.formSubmissions["s-old"] ?: jsonOf(
                "id" to "s-old", "form_id" to "f-safety", "assignment_id" to "a-crane", "badge_id" to "b-bob",
                "case_file_id" to "cf-crane", "case_file_name" to "Pier 7 crane", "submitted_by" to "Bob Stone",
                "submitted_at" to "2026-12-11T14:30:00.000Z", "latitude" to 45.505, "longitude" to -73.56,
                "answers" to listOf(
                        mapOf("question_id" to "q-notes", "value" to "Rust on the hook"),
                        mapOf("question_id" to "q-hazards", "option_ids" to listOf("o-spill", "o-noise")),
                        mapOf("question_id" to "q-photo", "image_ids" to listOf("img-old"))))
        loadBadge()

        val screen = Robolectric.buildActivity(CompletedFormSubmissionActivity::class.java,
                CompletedFormSubmissionActivity.createIntent(app, "s-old")).setup().get()
        settle()
        val list = screen.findViewById<RecyclerView>(R.id.completedFormSubmissionRecyclerView)
        // A 4000 px tall layout lets every row bind at once.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 4000)
        settle()
        fun text(id: Int) = views<TextView>(list).filter { it.id == id }.map { it.text.toString() }
        assertEquals(listOf("Pier 7 crane"), text(R.id.completedFormCaseFileName))
        assertEquals(listOf("Bob Stone"), text(R.id.completedFormSubmittedBy))
        assertEquals(listOf("45.505"), text(R.id.completedFormLatitude))
        assertTrue(text(R.id.questionTextAnswer).containsAll(listOf("Rust on the hook", "Spill, Noise")))
        // The nested image list is laid out by itself so its item binds.
        val images = views<RecyclerView>(list).single { it.id == R.id.questionImageList }
        images.measure(0, 0)
        images.layout(0, 0, 1080, 400)
        settle()
        val image = views<View>(images).single { it.id == R.id.questionImageItem } as android.widget.ImageView
        // Picasso hands finished images over in batches, a moment apart
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        settle()
        assertTrue(image.drawable is android.graphics.drawable.BitmapDrawable)
    }

    @Test
    fun unansweredSignatureShowsNoOtherQuestionsSignature() {
        // A supervisor signature question is put first, and only it is answered.
        val form = server.store.forms.first()
        form.add("questions", com.google.gson.JsonArray().apply {
            add(jsonOf("id" to "q-supervisor", "text" to "Supervisor signature", "question_type" to "signature"))
            addAll(form.getAsJsonArray("questions"))
        })
        server.store.answerImages["img-sup"] = URL(server.baseUrl + "organizations/org-harbor/logo").readBytes()
        server.store.formSubmissions["s-old"] = jsonOf("id" to "s-old", "form_id" to "f-safety", "assignment_id" to "a-crane", "badge_id" to "b-bob",
                "case_file_id" to "cf-crane", "case_file_name" to "Pier 7 crane", "submitted_by" to "Bob Stone", "submitted_at" to "2026-12-11T14:30:00.000Z",
                "answers" to listOf(mapOf("question_id" to "q-supervisor", "image_ids" to listOf("img-sup"))))
        loadBadge()
        val screen = Robolectric.buildActivity(CompletedFormSubmissionActivity::class.java,
                CompletedFormSubmissionActivity.createIntent(app, "s-old")).setup().get()
        settle()
        val list = screen.findViewById<RecyclerView>(R.id.completedFormSubmissionRecyclerView)
        // On rows without a signature title, this yields the string "null".
        fun View.title() = findViewById<TextView>(R.id.questionSignatureTitle)?.text.toString()

        lateinit var supervisor: View
        val shown = scrollToEnd(list) {
            // Settling with the clock lets the supervisor's signature image load before the
            // checks.
            supervisor = list.findViewHolderForAdapterPosition(1)!!.itemView
            settleWithClock()
            assertEquals("Supervisor signature", supervisor.title())
            assertTrue(supervisor.findViewById<android.widget.ImageView>(R.id.questionSignatureImage).drawable is android.graphics.drawable.BitmapDrawable)
        }
        settleWithClock()

        // The row that ends up showing "Signature" is the reused supervisor view. Its image has
        // been cleared rather than kept.
        val signature = shown.single { it.title() == "Signature" }
        assertSame(supervisor, signature)
        assertNull(signature.findViewById<android.widget.ImageView>(R.id.questionSignatureImage).drawable)
    }
}
