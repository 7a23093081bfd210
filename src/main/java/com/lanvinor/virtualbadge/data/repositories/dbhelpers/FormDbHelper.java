/*
 * Names the forms table, which stores each form as JSON per badge, and builds its create
 * statement; the class has no instances.
 */
package com.lanvinor.virtualbadge.data.repositories.dbhelpers;

public final class FormDbHelper {

    private FormDbHelper() {
    }

    public static final String TABLE_NAME = "forms";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_FORM_ID = "form_id";
    public static final String COLUMN_BADGE_ID = "badge_id";
    public static final String COLUMN_FORM_JSON = "form_json";

    /**
     * The UNIQUE pair with ON CONFLICT REPLACE means that inserting form_id "a" for badge_id "b"
     * when that pair already exists deletes the old row and keeps the new one.
     */
    static final String SQL_CREATE_FORMS_TABLE =
            "CREATE TABLE " + FormDbHelper.TABLE_NAME + " (" +
                    FormDbHelper.COLUMN_ID + " TEXT PRIMARY KEY," +
                    FormDbHelper.COLUMN_FORM_ID + " TEXT," +
                    FormDbHelper.COLUMN_BADGE_ID + " TEXT," +
                    FormDbHelper.COLUMN_FORM_JSON + " TEXT," +
                    "UNIQUE(" + FormDbHelper.COLUMN_FORM_ID + "," + FormDbHelper.COLUMN_BADGE_ID + ") ON CONFLICT REPLACE " +
                    ")";
}
