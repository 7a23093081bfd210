/*
 * Drives the assignment list and details screens under Robolectric against the fake server store
 * that AppTest provides, signed in as user u-ann with badge b-ann. Each test first seeds any extra
 * records into server.store, then calls loadBadge so the bootstrap is fetched with those records
 * included, builds the screen, and calls settle before reading views. The rows helper lays the
 * RecyclerView out at a fixed size, because one that was never laid out has no children, and
 * flattens each row into strings so a whole list compares in one assertEquals. Started activities
 * are caught through shadowOf(...).nextStartedActivity and then either checked or built as the
 * next screen.
 */
package com.lanvinor.virtualbadge.ui.assignments

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.lanvinor.virtualbadge.R
import com.lanvinor.virtualbadge.data.CompletedFormSubmission
import com.lanvinor.virtualbadge.data.CurrentUser
import com.lanvinor.virtualbadge.data.repositories.AssignmentRepository
import com.lanvinor.virtualbadge.data.repositories.BootstrapRepository
import com.lanvinor.virtualbadge.ui.assignments.details.AssignmentDetailsActivity
import com.lanvinor.virtualbadge.ui.assignments.list.AssignmentsListActivity
import com.lanvinor.virtualbadge.ui.formsubmission.FormSubmissionActivity
import com.lanvinor.virtualbadge.ui.formsubmission.viewonly.CompletedFormSubmissionActivity
import com.lanvinor.virtualbadge.ui.home.HomeActivity
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import server.jsonOf
import start.StartApp
import testing.AppTest

@RunWith(RobolectricTestRunner::class)
class AssignmentsTest : AppTest() {
    /**
     * JUnit makes a new instance for each test method, so this sign-in is set again before every
     * test, ahead of any screen being built.
     */
    init {
        session.currentUser = CurrentUser("u-ann", "token-ann", "Ann", "Lee", "ann@example.com", "5550100", 1)
        session.currentBadgeId = "b-ann"
    }

    /** Another assignment for Ann's badge type, at the tool shed, and one without a place. */
    private fun moreAssignments() {
        // cf-shed is not added here; the Tool shed name its row shows comes from the store as it
        // already is.
        server.store.assignments += jsonOf("id" to "a-shed", "badge_type_id" to "bt-worker", "case_file_id" to "cf-shed",
                "form_id" to "f-safety", "created_at" to "2026-12-11T08:00:00.000Z")
        // This case file carries no latitude or longitude, so its assignment has no distance; the
        // ordering test expects it last both with and without a location.
        server.store.caseFiles += jsonOf("id" to "cf-office", "organization_id" to "org-harbor", "name" to "Office")
        server.store.assignments += jsonOf("id" to "a-office", "badge_type_id" to "bt-worker", "case_file_id" to "cf-office",
                "form_id" to "f-safety", "created_at" to "2026-12-12T08:00:00.000Z")
    }

    /** The badge's bootstrap from the server, as Home loads it when the badge is picked. */
    private fun loadBadge() = BootstrapRepository.getInstance(app).loadBootstrap("b-ann").blockingGet()

    /**
     * Builds the list with a plain intent; setup() runs it through create, start and resume, and
     * settle() then lets queued loading finish before rows are read.
     */
    private fun list(): AssignmentsListActivity = Robolectric.buildActivity(AssignmentsListActivity::class.java).setup().get().also { settle() }

    /** The shown rows: case file, form, date and whether the completed mark shows. */
    private fun rows(activity: Activity, recyclerId: Int = R.id.assignmentsList): List<List<String>> {
        // A RecyclerView only creates child views once it is laid out, so it is measured and given
        // a 1080 by 4000 box first; rows past that height would not appear in the result.
        val recycler = activity.findViewById<RecyclerView>(recyclerId)
        recycler.measure(0, 0)
        recycler.layout(0, 0, 1080, 4000)
        // Children without a caseFileName view are dropped, so only assignment rows count. Each
        // kept row becomes four strings, for example [Pier 7 crane, Daily safety check, Due
        // <date>, false], the last saying whether the completed icon is shown.
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }.filter { it.findViewById<View>(R.id.caseFileName) != null }
                .map { row -> listOf(R.id.caseFileName, R.id.formTitle, R.id.dueAt).map { row.findViewById<TextView>(it).text.toString() } +
                        row.findViewById<View>(R.id.assignmentCompletedIcon).isShown.toString() }
    }

    /**
     * rows() is called only for its layout side effect; single() then fails the test if no row, or
     * more than one row, carries that case file name.
     */
    private fun row(activity: Activity, caseFile: String): View {
        rows(activity)
        val recycler = activity.findViewById<RecyclerView>(R.id.assignmentsList)
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
                .single { it.findViewById<TextView>(R.id.caseFileName)?.text.toString() == caseFile }
    }

    /** A date as the assignment screens print it, in this machine's zone. */
    private fun date(iso: String): String = DateTime(iso).toString("MMMM d 'at' h:mma")

    /**
     * Positions 0, 1 and 2 are the Assigned, Open and Complete tabs, as the first test checks; the
     * !! fails fast on a position past the last tab, and settle() lets the list reload for the new
     * filter.
     */
    private fun tab(activity: Activity, position: Int) {
        activity.findViewById<TabLayout>(R.id.assignmentFilterTabs).getTabAt(position)!!.select()
        settle()
    }

    @Test
    fun assignmentsListByTabFromHomeAndTheTabSurvivesRotation() {
        loadBadge()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        settle()
        click(home.findViewById(R.id.home_fab_assignments))
        // The list is built from the very intent Home started, so the path from the Home button is
        // exercised rather than a hand-made intent.
        val controller = Robolectric.buildActivity(AssignmentsListActivity::class.java, shadowOf(home).nextStartedActivity).setup()
        settle()
        val assignments = controller.get()

        assertEquals(listOf("Assigned", "Open", "Complete"), (0..2).map { assignments.findViewById<TabLayout>(R.id.assignmentFilterTabs).getTabAt(it)!!.text.toString() })
        // Opening the list asks for fine location; the request is kept so that assertSame below
        // can show no later request replaced it.
        val asked = shadowOf(assignments).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(ACCESS_FINE_LOCATION))
        // denied: the list shows without a location, and neither the answer nor coming back asks again
        assignments.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // A pause and resume stands for leaving the screen and coming back; the recorded request
        // must still be the same object afterwards.
        controller.pause().resume()
        assertSame(asked, shadowOf(assignments).lastRequestedPermission)
        assertTrue(StartApp.screenTexts(assignments).contains("Assignments for you"))
        val due = date("2026-12-20T17:00:00.000Z")
        // On the Assigned tab the single crane assignment shows, with its due date and the
        // completed icon hidden.
        assertEquals(listOf(listOf("Pier 7 crane", "Daily safety check", "Due $due", "false")), rows(assignments))
        assertFalse(assignments.findViewById<View>(R.id.emptyText).isShown)

        // The Complete tab has nothing yet, so no rows bind and the empty text shows instead.
        tab(assignments, 2)
        assertTrue(StartApp.screenTexts(assignments).contains("Completed assignments"))
        assertEquals(emptyList<List<String>>(), rows(assignments))
        assertTrue(assignments.findViewById<View>(R.id.emptyText).isShown)

        // recreate() rebuilds the activity as a configuration change does; the selected tab index,
        // 2, must carry over.
        val recreated = controller.recreate().get()
        settle()
        assertEquals(2, recreated.findViewById<TabLayout>(R.id.assignmentFilterTabs).selectedTabPosition)
    }

    @Test
    fun nearestAssignmentsComeFirstWithAFix() {
        moreAssignments()
        loadBadge()
        // This first list is built before location is granted, so it orders without a location;
        // its order is captured for comparison.
        val withoutFix = list()
        // Tab 1 is Open, where all three assignments appear.
        tab(withoutFix, 1)
        val byName = rows(withoutFix).map { it[0] }

        // Granting the permission and setting a GPS location stamped with the current time gives
        // the next screen a position to sort by.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 45.5051; longitude = -73.5601; time = System.currentTimeMillis()
        })
        // A new list is built after the location is set; the first one keeps its earlier order.
        val withFix = list()
        tab(withFix, 1)

        // With a location the crane comes first and the shed second, while without one the shed
        // leads; the office, having no coordinates, is last in both.
        assertEquals(listOf("Pier 7 crane", "Tool shed", "Office"), rows(withFix).map { it[0] })
        assertEquals(listOf("Tool shed", "Pier 7 crane", "Office"), byName)
    }

    /**
     * Builds details for an assignment id through the screen's own createIntent, defaulting to the
     * crane assignment.
     */
    private fun details(assignmentId: String = "a-crane"): AssignmentDetailsActivity =
            Robolectric.buildActivity(AssignmentDetailsActivity::class.java, AssignmentDetailsActivity.createIntent(app, assignmentId))
                    .setup().get().also { settle() }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun completedSubmission(id: String, formId: String, submittedAt: String) {
        // Submissions are stored by id, so calling this twice with one id keeps only the later
        // record. Each is tied to a-crane but to badge b-bob, not the signed-in badge.
        server.store.formSubmissions[id] = jsonOf("id" to id, "form_id" to formId, "assignment_id" to "a-crane", "badge_id" to "b-bob",
                "case_file_id" to "cf-crane", "case_file_name" to "Pier 7 crane", "submitted_by" to "Bob Stone",
                "submitted_at" to submittedAt, "answers" to listOf(mapOf("question_id" to "q-notes", "value" to "Seen")))
    }

    @Test
    fun detailsShowTheAssignmentItsSubmissionsAndItsPlace() {
        // The second submission is a day later than the first; that later one must be the first
        // row.
        completedSubmission("s-1", "f-safety", "2026-12-11T09:00:00.000Z")
        completedSubmission("s-2", "f-safety", "2026-12-12T09:00:00.000Z")
        loadBadge()
        val list = list()
        click(row(list, "Pier 7 crane"))
        // The details screen is built from the intent the list row started.
        val details = Robolectric.buildActivity(AssignmentDetailsActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        settle()

        assertEquals("Pier 7 crane", text(details, R.id.caseFileNameText))
        assertEquals("Daily safety check", text(details, R.id.formNameText))
        assertEquals(date("2026-12-20T17:00:00.000Z"), text(details, R.id.requestedCompletionTimeText))
        assertEquals("Check the crane before the shift.", text(details, R.id.notesText))
        // The crane assignment is not yet completed, so the map container and the complete button
        // both show.
        assertTrue(details.findViewById<View>(R.id.assignmentDetailsMapContainer).isShown)
        assertTrue(details.findViewById<View>(R.id.completeAssignmentButton).isShown)
        val submissions = details.findViewById<RecyclerView>(R.id.completedSubmissionsRecycler)
        assertEquals(2, submissions.adapter!!.itemCount)

        // newest first
        click(submissions.row(0))
        // Row 0 opens s-2, the later submission, which confirms newest-first order; the id travels
        // in the extra key spelled out below.
        val opened = shadowOf(details).nextStartedActivity
        assertEquals(CompletedFormSubmissionActivity::class.java.name, opened.component!!.className)
        assertEquals("s-2", opened.getStringExtra("com.lanvinor.virtualbadge.extras.completed_form_submission_id"))
    }

    @Test
    fun submissionWithAFormTheBadgeLacksShowsNoAccess() {
        // This form lists only bt-crane among its badge types, while the seeded assignments use
        // bt-worker; a submission made on it is the no-access case.
        server.store.forms += jsonOf("id" to "f-crane", "name" to "Crane inspection", "badge_type_ids" to listOf("bt-crane"), "questions" to emptyList<Any>())
        completedSubmission("s-3", "f-crane", "2026-12-13T09:00:00.000Z")
        loadBadge()
        val details = details()
        click(details.row(R.id.completedSubmissionsRecycler, 0))

        // Tapping that row shows an AlertDialog titled No access to this form and starts no
        // activity.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("No access to this form", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertEquals(null, shadowOf(details).nextStartedActivity)
    }

    @Test
    fun completeOpensTheFormForTheAssignmentAndClosesTheDetails() {
        loadBadge()
        val details = details()

        click(details.findViewById(R.id.completeAssignmentButton))

        // Complete starts FormSubmissionActivity with the assignment's form and id as extras, and
        // finishes the details screen.
        val opened = shadowOf(details).nextStartedActivity
        assertEquals(FormSubmissionActivity::class.java.name, opened.component!!.className)
        assertEquals("f-safety", opened.getStringExtra(FormSubmissionActivity.EXTRA_FORM_ID))
        assertEquals("a-crane", opened.getStringExtra(FormSubmissionActivity.EXTRA_ASSIGNMENT_ID))
        assertTrue(details.isFinishing)
    }

    @Test
    fun addAnotherFormPicksOneOrCancels() {
        loadBadge()
        // completed here, as a submitted form for the assignment does
        AssignmentRepository.getInstance(app).completeAssignment("a-crane", DateTime(), CompletedFormSubmission(
                id = "s-4", formId = "f-safety", formName = "Daily safety check", caseFileId = "cf-crane", caseFileName = "Pier 7 crane",
                caseFileLatitude = null, caseFileLongitude = null, submittedBy = "Ann Lee", submittedAt = DateTime(), answers = emptyList()))
        // Once the assignment is completed through the repository, the details hide the complete
        // button and offer add another form instead.
        val details = details()
        assertFalse(details.findViewById<View>(R.id.completeAssignmentButton).isShown)

        click(details.findViewById(R.id.addAnotherFormButton))
        // The picker is a dialog fragment found by its tag; requireView fails if it has no view
        // yet.
        val picker = details.supportFragmentManager.findFragmentByTag("frag_tag_form_select_dialog")!!.requireView()
        val toolbar = picker.findViewById<Toolbar>(R.id.form_select_dialog_toolbar)
        // The close control is the toolbar's navigation ImageButton, which has no id, so it is
        // found by type; pressing it removes the fragment.
        click((0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is android.widget.ImageButton })
        assertEquals(null, details.supportFragmentManager.findFragmentByTag("frag_tag_form_select_dialog"))

        // Moves the main looper's clock on two seconds, running anything posted with a delay up to
        // then, before the button is pressed a second time.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        click(details.findViewById(R.id.addAnotherFormButton))
        val forms = details.supportFragmentManager.findFragmentByTag("frag_tag_form_select_dialog")!!
                .requireView().findViewById<RecyclerView>(R.id.form_select_dialog_forms)
        // One form is offered; picking it opens the form for a-crane and finishes details, as
        // Complete does.
        assertEquals(1, forms.adapter!!.itemCount)
        click(forms.row(0))

        val opened = shadowOf(details).nextStartedActivity
        assertEquals("a-crane", opened.getStringExtra(FormSubmissionActivity.EXTRA_ASSIGNMENT_ID))
        assertTrue(details.isFinishing)
    }
}
