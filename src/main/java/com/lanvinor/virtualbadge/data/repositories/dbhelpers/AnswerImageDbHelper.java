/*
 * Holds the table and column names for stored answer images, plus the SQL that creates that table,
 * so queries and the schema use one shared set of string constants. The private constructor
 * prevents instances.
 */
package com.lanvinor.virtualbadge.data.repositories.dbhelpers;

public class AnswerImageDbHelper {

    private AnswerImageDbHelper() {
    }

    public static final String TABLE_NAME = "answer_images";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_FORM_SUBMISSION_ID = "form_submission_id";
    public static final String COLUMN_BADGE_ID = "badge_id";
    public static final String COLUMN_SYNCED = "synced";
    public static final String COLUMN_IMAGE_PATH = "image_path";
    public static final String COLUMN_FAST_SYNCED = "fast_synced";


    /**
     * Only code in this package can read this statement. It lists the columns in declaration order
     * and takes each name from the constants above.
     */
    static final String SQL_CREATE_ANSWER_IMAGES_TABLE =
            "CREATE TABLE " + AnswerImageDbHelper.TABLE_NAME + " (" +
                    AnswerImageDbHelper.COLUMN_ID + " TEXTPRIMARY KEY, " +
                    AnswerImageDbHelper.COLUMN_FORM_SUBMISSION_ID + " TEXT," +
                    AnswerImageDbHelper.COLUMN_BADGE_ID + " TEXT," +
                    AnswerImageDbHelper.COLUMN_SYNCED + " INTEGER," +
                    AnswerImageDbHelper.COLUMN_IMAGE_PATH + " TEXT," +
                    AnswerImageDbHelper.COLUMN_FAST_SYNCED + " INTEGER " +
                    ")";
}
