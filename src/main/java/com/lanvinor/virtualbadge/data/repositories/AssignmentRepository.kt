/*
 * Keeps assignments and their completed form submissions in two tables of a database that this
 * class wraps with its own SqlBrite instance. Assignments are stored as JSON plus columns for id,
 * form, case file, badge, badge type and completed_at; submissions as JSON keyed by
 * form_submission_id and linked through assignment_id. saveAssignments loads server data,
 * completeAssignment records a local completion with its submission, and getAssignment merges both
 * tables into one live Assignment. Queries re-emit when their table changes through this database.
 */
package com.lanvinor.virtualbadge.data.repositories

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import app.badge.support.GsonProvider
import com.lanvinor.virtualbadge.data.Assignment
import com.lanvinor.virtualbadge.data.CompletedFormSubmission
import com.lanvinor.virtualbadge.data.repositories.dbhelpers.BaseDbHelper
import com.squareup.sqlbrite2.BriteDatabase
import com.squareup.sqlbrite2.SqlBrite
import org.joda.time.DateTime
import io.reactivex.schedulers.Schedulers
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function

class AssignmentRepository private constructor(context: Context) {
    val gson = GsonProvider.gson
    val database: BriteDatabase

    /**
     * completed_at comes from its own column and overrides the JSON value, because
     * completeAssignment writes only the column; saveAssignments fills it from the assignment. For example, a stored 1500 becomes
     * DateTime(1500), which is 1.5 seconds after the epoch.
     */
    val assignmentMapperFunction = Function<Cursor, Assignment> {
        val assignmentJson = it.getString(it.getColumnIndexOrThrow("assignment_json"))

        val completedAtIndex = it.getColumnIndexOrThrow("completed_at")
        val completedAt: DateTime? = if (it.isNull(completedAtIndex)) { null } else { DateTime(it.getLong(completedAtIndex)) }

        val assignment = gson.fromJson(assignmentJson, Assignment::class.java)
        assignment.completedAt = completedAt
        return@Function assignment
    }

    /**
     * Reads only the json column; assignment_id and case_file_id serve only for filtering.
     */
    val completedFormSubmissionMapperFunction = Function<Cursor, CompletedFormSubmission> {
        val completedFormJson = it.getString((it.getColumnIndexOrThrow("json")))
        return@Function gson.fromJson(completedFormJson, CompletedFormSubmission::class.java)
    }

    init {
        val databaseHelper = BaseDbHelper(context)
        val sqlBrite = SqlBrite.Builder()
                .build()
        // Query notifications are delivered on the io scheduler, and logging makes SqlBrite log
        // queries and notifications.
        database = sqlBrite.wrapDatabaseHelper(databaseHelper, Schedulers.io())

        database.setLoggingEnabled(true)
    }

    private fun saveCompletedFormSubmission(completedFormSubmission: CompletedFormSubmission, assignmentId: String) {
        val value = gson.toJson(completedFormSubmission)

        val values = ContentValues()
        values.put("form_submission_id", completedFormSubmission.id)
        values.put("assignment_id", assignmentId)
        values.put("case_file_id", completedFormSubmission.caseFileId)
        values.put("json", value)

        // REPLACE means a submission whose id already exists is overwritten, even if it now links
        // to another assignment.
        database.insert("completed_form_submissions", values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Runs synchronously on the caller's thread; both writes share a transaction, so the
     * completion time and the submission commit together or not at all.
     */
    fun completeAssignment(assignmentId: String, completedAt: DateTime, completedFormSubmission: CompletedFormSubmission) {
        val transaction = database.newTransaction()
        try {
            val values = ContentValues()
            values.put("completed_at", completedAt.millis)

            // The changed-row count is ignored: if no assignment has this id, the submission is
            // still saved under it.
            database.update("assignments", values,
                    "assignment_id = ?", assignmentId)

            saveCompletedFormSubmission(completedFormSubmission, assignmentId)

            transaction.markSuccessful()
        } finally {
            transaction.end()
        }
    }

    fun getAssignment(assignmentId: String): Observable<Assignment> {
        // Emits nothing while no row has this id, because mapToOne skips empty results.
        val assignmentObservable: Observable<Assignment> =
                database.createQuery("assignments", "SELECT * FROM assignments WHERE assignment_id = ?",
                        assignmentId).mapToOne(assignmentMapperFunction)

        val formSubmissions: Observable<List<CompletedFormSubmission>> =
                database.createQuery("completed_form_submissions",
                        "SELECT * FROM completed_form_submissions WHERE assignment_id = ?",
                        assignmentId)
                        .mapToList(completedFormSubmissionMapperFunction)

        // Attach the stored form submissions to the assignment whenever either query emits
        return Observable.combineLatest(formSubmissions, assignmentObservable, BiFunction<List<CompletedFormSubmission>, Assignment, Pair<List<CompletedFormSubmission>, Assignment>> { submissions, assignment ->
            Pair(submissions, assignment)
        }).map {
            // The table's submissions replace any in the JSON: if the JSON lists 2 and the table
            // holds 3 for this id, the result has 3. combineLatest waits until both queries have
            // emitted once.
            it.second.copy(formSubmissions = it.first)
        }
    }

    /**
     * Matches assignments addressed to this badge directly or to its badge type.
     */
    fun getAssignments(badgeId: String, badgeTypeId: String): Observable<List<Assignment>> {
        return database.createQuery("assignments", "SELECT * FROM assignments WHERE " +
                "badge_id = ? OR badge_type_id = ?",
                badgeId, badgeTypeId)
                .mapToList(assignmentMapperFunction)
    }

    fun getCompletedFormSubmission(completedFormSubmissionId: String): Observable<CompletedFormSubmission> {
        return database.createQuery("completed_form_submissions", "SELECT * FROM completed_form_submissions " +
                "WHERE form_submission_id = ?",
                completedFormSubmissionId)
                .mapToOne(completedFormSubmissionMapperFunction)
    }

    fun getCompletedFormSubmissions(assignmentId: String, caseFileId: String): Observable<List<CompletedFormSubmission>> {
        return database.createQuery("completed_form_submissions", "SELECT * FROM completed_form_submissions " +
                "WHERE assignment_id = ?" +
                "OR case_file_id = ?",
                assignmentId, caseFileId)
                .mapToList(completedFormSubmissionMapperFunction)
    }

    fun saveAssignments(assignments: List<Assignment>) {
        val transaction = database.newTransaction()
        try {
            // Drop badge-type assignments that are not completed yet before storing the new set
            database.delete("assignments",
                    "badge_type_id IS NOT NULL AND completed_at IS NULL")

            for (assignment in assignments) {
                val values = ContentValues()
                values.put("assignment_id", assignment.id)
                values.put("form_id", assignment.formId)
                values.put("case_file_id", assignment.caseFileId)
                values.put("badge_id", assignment.badgeId)
                values.put("badge_type_id", assignment.badgeTypeId)
                values.put("completed_at", assignment.completedAt?.millis)

                val value = gson.toJson(assignment)

                values.put("assignment_json", value)

                // IGNORE keeps any row that survived the delete, such as a completed one or one
                // with no badge_type_id, with its stored columns and JSON; an assignment completed
                // locally at 1500 stays at 1500 even if the server copy has no completion.
                database.insert("assignments", values,
                        SQLiteDatabase.CONFLICT_IGNORE)

                // Submissions use REPLACE, so they are refreshed even when the assignment insert
                // above was ignored.
                for (formSubmission in assignment.formSubmissions) {
                    saveCompletedFormSubmission(formSubmission, assignment.id)
                }
            }

            // The delete and all inserts commit as one step, and notifications are held until
            // end(), so observers never see the table emptied in between.
            transaction.markSuccessful()
        } finally {
            transaction.end()
        }
    }

    companion object {
        private var instance: AssignmentRepository? = null

        @JvmStatic
        fun getInstance(context: Context): AssignmentRepository {
            // Holds only the application context; after destroyInstance the next call builds a new
            // repository and database wrapper.
            if (instance == null) {
                instance = AssignmentRepository(context.applicationContext)
            }

            return instance!!
        }

        @JvmStatic
        fun destroyInstance() {
            instance = null
        }
    }
}
