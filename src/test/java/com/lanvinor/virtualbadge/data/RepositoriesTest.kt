/*
 * Exercises the local SQLite repositories under Robolectric. It covers form submissions and their
 * images through pending, fast-synced, synced and deleted states, and self check-ins from current
 * to checked out and removed. It also checks badge ordering, forms kept per badge, assignment
 * completion and the upgrade of a version 7 database. Each repository is held as a shared
 * instance, so tearDown destroys every instance and drops the database, and the next test starts
 * from an empty store.
 */
package com.lanvinor.virtualbadge.data

import android.database.sqlite.SQLiteDatabase
import org.robolectric.RuntimeEnvironment
import com.lanvinor.virtualbadge.data.repositories.AssignmentRepository
import com.lanvinor.virtualbadge.data.repositories.BadgeRepository
import com.lanvinor.virtualbadge.data.repositories.FormRepository
import com.lanvinor.virtualbadge.data.repositories.FormSubmissionRepository
import com.lanvinor.virtualbadge.data.repositories.SelfCheckinRepository
import com.lanvinor.virtualbadge.data.repositories.dbhelpers.BriteDatabaseProvider
import org.joda.time.DateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepositoriesTest {
    private val context = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        AssignmentRepository.destroyInstance()
        BadgeRepository.destroyInstance()
        FormRepository.destroyInstance()
        FormSubmissionRepository.destroyInstance()
        SelfCheckinRepository.destroyInstance()
        BriteDatabaseProvider.dropDatabase(context)
    }

    /**
     * One text answer and one image answer, so the submission yields exactly one answer image row.
     */
    private fun submissionWithImage() = FormSubmission("sub-1", "form-1", "badge-1", null).apply {
        addValueAnswer("q-text", "All clear")
        addImagesAnswer("q-photo", listOf("img-1"))
    }

    @Test
    fun formSubmissionWithImageIsSavedPendingAndSyncsOff() {
        val repository = FormSubmissionRepository.getInstance(context)
        repository.saveFormSubmission(submissionWithImage())
        // saved again, as a resubmission would: still one submission and one image row
        repository.saveFormSubmission(submissionWithImage())

        // blockingFirst takes the current contents of each query stream.
        val submissions = repository.pendingFormSubmissions.blockingFirst()
        assertEquals(listOf("sub-1"), submissions.map { it.id })
        assertEquals("All clear", submissions[0].getAnswerForQuestionId("q-text").value)
        val images = repository.pendingAnswerImages.blockingFirst()
        assertEquals(1, images.size)
        // The stored image path is built from the image id.
        assertTrue(images[0].imagePath.endsWith("FORM_SUBMISSION_img-1.jpg"))
        // A new image is pending for both the fast upload and the full upload.
        assertEquals(1, repository.pendingFastAnswerImages.blockingFirst().size)

        // Fast sync clears only the fast queue; the image stays pending for the full upload.
        repository.updateAnswerImageFastSynced("img-1")
        assertTrue(repository.pendingFastAnswerImages.blockingFirst().isEmpty())
        assertEquals(1, repository.pendingAnswerImages.blockingFirst().size)

        repository.updateAnswerImageSynced("img-1")
        repository.updateFormSubmissionSynced("sub-1")
        assertTrue(repository.pendingFormSubmissions.blockingFirst().isEmpty())
        // With the image and the submission marked synced, each delete removes one row.
        assertEquals(1, repository.deleteSyncedAnswerImages())
        assertEquals(1, repository.deleteSyncedFormSubmissions())
    }

    @Test
    fun selfCheckinIsCurrentUntilCheckedOutThenRemovedOnceSynced() {
        val repository = SelfCheckinRepository.getInstance(context)
        // Neither synced nor checked out, so it is both the badge's current check-in and pending.
        val checkin = SelfCheckin("c-1", "badge-1", "site-1", "Main gate", false, DateTime(1_000L), null, 45.5, -73.6)
        repository.saveSelfCheckin(checkin, "badge-1")

        assertEquals("Main gate", repository.getCurrentSelfCheckin("badge-1")!!.siteName)
        assertEquals(45.5, repository.getSelfCheckin("c-1", "badge-1")!!.checkinLatitude)
        assertEquals(listOf("c-1"), repository.getPendingSelfCheckins().blockingFirst().map { it.id })

        repository.updateSynced("c-1")
        // Synced but still checked in, so nothing is deleted yet.
        assertEquals(0, repository.deleteSyncedAndCheckedOutSelfCheckins())
        // Saving the same id again overwrites it as synced and checked out: it is no longer
        // current or pending, and it can now be deleted.
        repository.saveSelfCheckin(checkin.copy(synced = true, checkedOutAt = DateTime(2_000L)), "badge-1")
        assertNull(repository.getCurrentSelfCheckin("badge-1"))
        assertTrue(repository.getPendingSelfCheckins().blockingFirst().isEmpty())
        assertEquals(1, repository.deleteSyncedAndCheckedOutSelfCheckins())
    }

    private fun badge(id: String, status: String, createdAt: DateTime) = Badge(
        id, "t-1", "0042", null, false, status, null, "Org", "", "Type", "", null, false, "", "",
        false, false, false, false, false, createdAt = createdAt, credentials = emptyList())

    @Test
    fun badgesListApprovedFirstThenNewestAndKeepTheServerOrderOfSameTimeBadges() {
        SharedPrefsSessionManager(context).currentUser = CurrentUser("u-1", "token-1", "Ann", "Lee", "ann@example.com", "5550100", 4)
        val repository = BadgeRepository.getInstance(context)
        val day = DateTime(2026, 12, 1, 9, 0)
        // Expected order: b-4 is approved and newest; b-1 and b-2 are approved at the same time
        // and keep their saved order; b-3 is pending, so it comes last although it is newer than
        // b-1 and b-2.
        repository.saveBadges(listOf(badge("b-1", "approved", day), badge("b-2", "approved", day),
                badge("b-3", "pending", day.plusDays(1)), badge("b-4", "approved", day.plusDays(2))))

        assertEquals(listOf("b-4", "b-1", "b-2", "b-3"), repository.badges.blockingFirst().map { it.id })
    }

    @Test
    fun eachBadgeKeepsItsOwnFormsWhenAnotherBadgesFormsAreSaved() {
        val repository = FormRepository.getInstance(context)
        repository.saveForms(listOf(Form("f-safety", "Safety check")), "badge-1")
        repository.saveForms(listOf(Form("f-visit", "Site visit")), "badge-2")
        // a new list for badge-1 replaces its own forms only
        repository.saveForms(listOf(Form("f-incident", "Incident")), "badge-1")

        // The badge-2 list is untouched by the second badge-1 save.
        assertEquals(listOf("f-incident"), repository.getForms("badge-1").blockingFirst().map { it.id })
        assertEquals(listOf("f-visit"), repository.getForms("badge-2").blockingFirst().map { it.id })
    }

    @Test
    fun anAssignmentCompletedOnTheServerReadsBackCompleted() {
        val repository = AssignmentRepository.getInstance(context)
        // Both assignments belong to badge-1; only the id and completedAt differ.
        val done = Assignment("a-done", "cf-1", "Pier 7 crane", formId = "f-safety", formName = "Safety check",
                badgeId = "badge-1", createdAt = DateTime(2026, 12, 1, 9, 0), completedAt = DateTime(2026, 12, 2, 9, 0))
        val open = done.copy(id = "a-open", completedAt = null)
        repository.saveAssignments(listOf(done, open))

        val stored = repository.getAssignments("badge-1", "t-1").blockingFirst().associateBy { it.id }
        // Compared as millis, so a different zone on the DateTime that is read back does not fail
        // the check.
        assertEquals(DateTime(2026, 12, 2, 9, 0).millis, stored["a-done"]!!.completedAt?.millis)
        // An assignment with no completedAt reads back as not completed.
        assertEquals(false, stored["a-open"]!!.isCompleted)
    }

    @Test
    fun databaseOfVersion7IsUpgradedToTheCurrentSchema() {
        // Builds a version 7 database file by hand, with one image row already pending, before any
        // repository opens it.
        val file = context.getDatabasePath("virtualbadge.db")
        file.parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(file, null).apply {
            execSQL("CREATE TABLE badges (_id TEXT PRIMARY KEY, badge_json TEXT)")
            execSQL("CREATE TABLE forms (_id TEXT PRIMARY KEY, form_id TEXT, badge_id TEXT, form_json TEXT, UNIQUE(form_id,badge_id) ON CONFLICT REPLACE)")
            execSQL("CREATE TABLE form_submissions (_id TEXT PRIMARY KEY, synced INTEGER, form_id TEXT, badge_id TEXT, case_file_id TEXT, assignment_id TEXT, json TEXT)")
            execSQL("CREATE TABLE answer_images (_id TEXT PRIMARY KEY, form_submission_id TEXT, badge_id TEXT, synced INTEGER, image_path TEXT)")
            execSQL("INSERT INTO answer_images VALUES ('old-img', 'old-sub', 'badge-1', 0, '/old.jpg')")
            // Version 7 makes the first open by a repository run the upgrade to the current
            // schema.
            version = 7
            close()
        }

        // The first repository call opens and upgrades the database.
        FormSubmissionRepository.getInstance(context).saveFormSubmission(submissionWithImage())
        SelfCheckinRepository.getInstance(context).saveSelfCheckin(SelfCheckin("c-1", "badge-1"), "badge-1")

        val images = FormSubmissionRepository.getInstance(context).pendingAnswerImages.blockingFirst()
        // The image row from before the upgrade survives next to the new one.
        assertEquals(setOf("old-img", "img-1"), images.map { it.id }.toSet())
        assertEquals("c-1", SelfCheckinRepository.getInstance(context).getCurrentSelfCheckin("badge-1")!!.id)
        val db = SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY)
        // The upgrade ends at version 11 and adds the announcements, sites and self_checkins
        // tables, which the version 7 file lacked.
        assertEquals(11, db.version)
        db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name IN ('announcements', 'sites', 'self_checkins')", null).use {
            assertEquals(3, it.count)
        }
        db.close()
    }
}
