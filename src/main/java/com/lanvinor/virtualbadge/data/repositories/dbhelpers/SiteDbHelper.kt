/*
 * Names the sites table and its columns and builds its CREATE statement. Inserting a row whose
 * site_id is already present replaces the old row rather than failing.
 */
package com.lanvinor.virtualbadge.data.repositories.dbhelpers

object SiteDbHelper {
    const val TABLE_NAME = "sites"

    const val COLUMN_SITE_ID = "site_id"
    const val COLUMN_BADGE_ID = "badge_id"
    const val COLUMN_SITE_JSON = "site_json"

    const val SQL_CREATE_SITES_TABLE =
        "CREATE TABLE $TABLE_NAME" +
                " ($COLUMN_SITE_ID  TEXT  PRIMARY KEY" +
                ", $COLUMN_BADGE_ID  TEXT" +
                ", $COLUMN_SITE_JSON  TEXT" +
                ", UNIQUE($COLUMN_SITE_ID) ON CONFLICT REPLACE)"
}
