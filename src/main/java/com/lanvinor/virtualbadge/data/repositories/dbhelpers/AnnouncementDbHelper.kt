/*
 * Names the announcements table and its columns and builds the SQL that creates it on a fresh
 * install; migrateV8ToV9 creates the same table with literal types.
 */
package com.lanvinor.virtualbadge.data.repositories.dbhelpers

import com.lanvinor.virtualbadge.data.repositories.dbhelpers.BaseDbHelper.Companion.BOOLEAN_TYPE
import com.lanvinor.virtualbadge.data.repositories.dbhelpers.BaseDbHelper.Companion.DATE_TYPE
import com.lanvinor.virtualbadge.data.repositories.dbhelpers.BaseDbHelper.Companion.PRIMARY_KEY
import com.lanvinor.virtualbadge.data.repositories.dbhelpers.BaseDbHelper.Companion.TEXT_TYPE

object AnnouncementDbHelper {
  const val TABLE_NAME = "announcements"
  const val COLUMN_ANNOUNCEMENT_ID = "announcement_id"
  const val COLUMN_READ_AT = "read_at"
  const val COLUMN_READ_AT_SYNCED = "read_at_synced"
  const val COLUMN_ANNOUNCEMENT_JSON = "announcement_json"

  /**
   * The read time is stored as an INTEGER and its synced flag as INTEGER 0/1. Inserting an
   * existing announcement_id replaces the row rather than failing.
   */
  const val SQL_CREATE_ANNOUNCEMENTS_TABLE: String =
      "CREATE TABLE $TABLE_NAME (" +
          "$COLUMN_ANNOUNCEMENT_ID $TEXT_TYPE $PRIMARY_KEY, " +
          "$COLUMN_READ_AT $DATE_TYPE, " +
          "$COLUMN_READ_AT_SYNCED $BOOLEAN_TYPE, " +
          "$COLUMN_ANNOUNCEMENT_JSON $TEXT_TYPE, " +
          "UNIQUE($COLUMN_ANNOUNCEMENT_ID) ON CONFLICT REPLACE)"
}
