/*
 * Names the self_checkins table and its columns, and builds the SQL that creates it. Each row is
 * one self check-in keyed by its id, with a sync flag, check-in and check-out times stored as
 * integers, and a JSON text copy.
 */
package com.lanvinor.virtualbadge.data.repositories.dbhelpers

object SelfCheckinDbHelper {
    const val TABLE_NAME = "self_checkins"

    const val COLUMN_SELF_CHECKIN_ID = "self_checkin_id"
    const val COLUMN_BADGE_ID = "badge_id"
    const val COLUMN_SITE_ID = "site_id"
    const val COLUMN_SITE_NAME = "site_name"
    const val COLUMN_SYNCED = "synced"
    const val COLUMN_CHECKED_IN_AT = "checked_in_at"
    const val COLUMN_CHECKED_OUT_AT = "checked_out_at"
    const val COLUMN_JSON = "json"

    /**
     * UNIQUE ... ON CONFLICT REPLACE means inserting a row whose self_checkin_id already exists
     * replaces the old row instead of failing.
     */
    const val SQL_CREATE_SELF_CHECKINS_TABLE =
        "CREATE TABLE $TABLE_NAME" +
                " ($COLUMN_SELF_CHECKIN_ID  TEXT  PRIMARY KEY" +
                ", $COLUMN_BADGE_ID  TEXT" +
                ", $COLUMN_SITE_ID  TEXT" +
                ", $COLUMN_SITE_NAME  TEXT" +
                ", $COLUMN_SYNCED  INTEGER" +
                ", $COLUMN_CHECKED_IN_AT  INTEGER" +
                ", $COLUMN_CHECKED_OUT_AT  INTEGER" +
                ", $COLUMN_JSON  TEXT" +
                ", UNIQUE($COLUMN_SELF_CHECKIN_ID) ON CONFLICT REPLACE)"
}
