/*
 * Names the completed_form_submissions table and builds its CREATE statement for onCreate; on
 * upgraded files, migrateV5ToV6 and migrateV6ToV7 produce the same columns.
 */
package com.lanvinor.virtualbadge.data.repositories.dbhelpers

import com.lanvinor.virtualbadge.data.repositories.dbhelpers.BaseDbHelper.Companion.PRIMARY_KEY
import com.lanvinor.virtualbadge.data.repositories.dbhelpers.BaseDbHelper.Companion.TEXT_TYPE

object CompletedFormSubmissionDbHelper {
  const val TABLE_NAME = "completed_form_submissions"
  const val COLUMN_FORM_SUBMISSION_ID = "form_submission_id"
  const val COLUMN_ASSIGNMENT_ID = "assignment_id"
  const val COLUMN_CASE_FILE_ID = "case_file_id"
  const val COLUMN_JSON = "json"

  /**
   * There is no ON CONFLICT clause, so a plain insert with an existing form_submission_id fails on
   * the primary key.
   */
  const val SQL_CREATE_COMPLETED_FORM_SUBMISSIONS_TABLE =
      "CREATE TABLE $TABLE_NAME (" +
          "$COLUMN_FORM_SUBMISSION_ID $TEXT_TYPE $PRIMARY_KEY, " +
          "$COLUMN_ASSIGNMENT_ID $TEXT_TYPE, " +
          "$COLUMN_CASE_FILE_ID $TEXT_TYPE, " +
          "$COLUMN_JSON $TEXT_TYPE)"
}
