/*
 * Names the assignments table and its columns and builds the CREATE statement used by onCreate, so
 * queries and schema share one spelling of each name.
 */
package com.lanvinor.virtualbadge.data.repositories.dbhelpers

import com.lanvinor.virtualbadge.data.repositories.dbhelpers.BaseDbHelper.Companion.COMMA_SEP
import com.lanvinor.virtualbadge.data.repositories.dbhelpers.BaseDbHelper.Companion.DATE_TYPE
import com.lanvinor.virtualbadge.data.repositories.dbhelpers.BaseDbHelper.Companion.PRIMARY_KEY
import com.lanvinor.virtualbadge.data.repositories.dbhelpers.BaseDbHelper.Companion.TEXT_TYPE

object AssignmentDbHelper {
  const val TABLE_NAME = "assignments"
  const val COLUMN_ID = "_id"
  const val COLUMN_ASSIGNMENT_ID = "assignment_id"
  const val COLUMN_FORM_ID = "form_id"
  const val COLUMN_CASE_FILE_ID = "case_file_id"
  const val COLUMN_BADGE_ID = "badge_id"
  const val COLUMN_BADGE_TYPE_ID = "badge_type_id"
  const val COLUMN_COMPLETED_AT = "completed_at"
  const val COLUMN_ASSIGNMENT_JSON = "assignment_json"

  /**
   * _id is the primary key, but assignment_id carries the UNIQUE ON CONFLICT REPLACE rule, so
   * writing an existing assignment_id replaces that row. On a fresh install completed_at sits
   * before assignment_json, while upgraded files get it as the last column, so columns must be
   * read by name.
   */
  const val SQL_CREATE_ASSIGNMENTS_TABLE: String =
      "CREATE TABLE $TABLE_NAME (" +
          "$COLUMN_ID $TEXT_TYPE $PRIMARY_KEY $COMMA_SEP " +
          "$COLUMN_ASSIGNMENT_ID $TEXT_TYPE $COMMA_SEP" +
          "$COLUMN_FORM_ID $TEXT_TYPE $COMMA_SEP" +
          "$COLUMN_CASE_FILE_ID $TEXT_TYPE $COMMA_SEP" +
          "$COLUMN_BADGE_ID $TEXT_TYPE $COMMA_SEP" +
          "$COLUMN_BADGE_TYPE_ID $TEXT_TYPE $COMMA_SEP" +
          "$COLUMN_COMPLETED_AT $DATE_TYPE $COMMA_SEP" +
          "$COLUMN_ASSIGNMENT_JSON $TEXT_TYPE $COMMA_SEP" +
          "UNIQUE($COLUMN_ASSIGNMENT_ID) ON CONFLICT REPLACE)"
}
