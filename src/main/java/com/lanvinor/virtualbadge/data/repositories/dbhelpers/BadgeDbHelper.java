/*
 * Names the badges table, where each row keeps a whole badge as JSON text under a text primary
 * key, and holds the public statement that creates it; the class has no instances.
 */
package com.lanvinor.virtualbadge.data.repositories.dbhelpers;

public final class BadgeDbHelper {

    private BadgeDbHelper() {}

    public static final String TABLE_NAME = "badges";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_BADGE_JSON = "badge_json";

    public static final String SQL_CREATE_BADGES_TABLE =
            "CREATE TABLE " + BadgeDbHelper.TABLE_NAME + " (" +
                    BadgeDbHelper.COLUMN_ID + " TEXT PRIMARY KEY," +
                    BadgeDbHelper.COLUMN_BADGE_JSON + " TEXT " +
                    ")";
}
