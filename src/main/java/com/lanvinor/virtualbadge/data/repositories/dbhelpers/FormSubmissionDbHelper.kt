/*
 * Names the form_submissions table and its columns and builds its CREATE statement for onCreate;
 * migrateV3ToV4 adds assignment_id to older files.
 */
package com.lanvinor.virtualbadge.data.repositories.dbhelpers

import com.lanvinor.virtualbadge.data.repositories.dbhelpers.BaseDbHelper.Companion.BOOLEAN_TYPE
import com.lanvinor.virtualbadge.data.repositories.dbhelpers.BaseDbHelper.Companion.PRIMARY_KEY
import com.lanvinor.virtualbadge.data.repositories.dbhelpers.BaseDbHelper.Companion.TEXT_TYPE

object FormSubmissionDbHelper {
  const val TABLE_NAME = "form_submissions"
  const val COLUMN_ID = "_id"
  const val COLUMN_SYNCED = "synced"
  const val COLUMN_FORM_ID = "form_id"
  const val COLUMN_BADGE_ID = "badge_id"
  const val COLUMN_CASE_FILE_ID = "case_file_id"
  const val COLUMN_ASSIGNMENT_ID = "assignment_id"
  const val COLUMN_JSON = "json"

  /**
   * synced is stored as INTEGER 0/1. Only _id is constrained, with no ON CONFLICT clause, so a
   * plain insert with an existing _id fails, while the other columns may repeat freely.
   */
  const val SQL_CREATE_FORM_SUBMISSIONS_TABLE =
      "CREATE TABLE $TABLE_NAME (" +
          "$COLUMN_ID $TEXT_TYPE $PRIMARY_KEY, " +
          "$COLUMN_SYNCED $BOOLEAN_TYPE , " +
          "$COLUMN_FORM_ID $TEXT_TYPE , " +
          "$COLUMN_BADGE_ID $TEXT_TYPE , " +
          "$COLUMN_CASE_FILE_ID $TEXT_TYPE , " +
          "$COLUMN_ASSIGNMENT_ID $TEXT_TYPE , " +
          "$COLUMN_JSON $TEXT_TYPE)"
}
