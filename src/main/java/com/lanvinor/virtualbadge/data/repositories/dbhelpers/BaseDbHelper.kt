/*
 * Opens virtualbadge.db through SQLiteOpenHelper and owns its schema. A new file runs onCreate,
 * which builds every table at the current version in one pass. An older file runs onUpgrade, which
 * applies one migration per version until the current one is reached. Both paths must end in the
 * same tables, so a schema change means bumping DATABASE_VERSION, adding a branch in
 * migrateUpOneVersion and updating onCreate together. The table helper objects supply names and
 * CREATE statements for both paths.
 */
package com.lanvinor.virtualbadge.data.repositories.dbhelpers

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

class BaseDbHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
  companion object {

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing files, and every version from
     * 1 up to one below it needs a branch in migrateUpOneVersion.
     */
    private const val DATABASE_VERSION = 11
    private const val DATABASE_NAME = "virtualbadge.db"

    private const val TAG = "VB/DbHelper"

    /**
     * Each type fragment starts with a space so it can follow a column name directly: "_id" +
     * TEXT_TYPE + PRIMARY_KEY gives "_id TEXT PRIMARY KEY". Dates and booleans are both stored as
     * INTEGER.
     */
    const val TEXT_TYPE = " TEXT"
    const val DATE_TYPE = " INTEGER"
    const val BOOLEAN_TYPE = " INTEGER"
    const val COMMA_SEP = ","
    const val PRIMARY_KEY = " PRIMARY KEY"

    @JvmStatic
    fun dropDatabase(context: Context) {
      context.deleteDatabase(DATABASE_NAME)
    }
  }

  /**
   * Builds the current schema directly, without the migrations, and must match what the chain from
   * version 1 produces. For example, answer_images already has fast_synced here, which upgraded
   * files gain in migrateV7ToV8. In forms, one row is kept per form_id and badge_id pair, and a
   * repeat replaces the old row.
   */
  override fun onCreate(db: SQLiteDatabase) {

    // Badge table
    db.execSQL(
        "CREATE TABLE badges (" +
            "_id${TEXT_TYPE}$PRIMARY_KEY," +
            "badge_json${TEXT_TYPE} )")

    // Form definition table
    db.execSQL(
        "CREATE TABLE forms (" +
            "_id${TEXT_TYPE}$PRIMARY_KEY," +
            "form_id${TEXT_TYPE}," +
            "badge_id${TEXT_TYPE}," +
            "form_json${TEXT_TYPE}," +
            "UNIQUE(form_id,badge_id) ON CONFLICT REPLACE )")

    // Form submissions table
    db.execSQL(FormSubmissionDbHelper.SQL_CREATE_FORM_SUBMISSIONS_TABLE)

    // Form submission answer images table
    db.execSQL("CREATE TABLE answer_images (_id TEXT PRIMARY KEY, form_submission_id TEXT,badge_id TEXT,synced INTEGER,image_path TEXT,fast_synced INTEGER )")

    // Assignments table
    db.execSQL(AssignmentDbHelper.SQL_CREATE_ASSIGNMENTS_TABLE)

    // Completed Form Submissions table
    db.execSQL(CompletedFormSubmissionDbHelper.SQL_CREATE_COMPLETED_FORM_SUBMISSIONS_TABLE)

    // Announcements table
    db.execSQL(AnnouncementDbHelper.SQL_CREATE_ANNOUNCEMENTS_TABLE)

    // Sites table
    db.execSQL("CREATE TABLE sites (site_id  TEXT  PRIMARY KEY, badge_id  TEXT, site_json  TEXT, UNIQUE(site_id) ON CONFLICT REPLACE)")

    // Self Checkins table
    db.execSQL("CREATE TABLE self_checkins (self_checkin_id  TEXT  PRIMARY KEY, badge_id  TEXT, site_id  TEXT, site_name  TEXT, synced  INTEGER, checked_in_at  INTEGER, checked_out_at  INTEGER, json  TEXT, UNIQUE(self_checkin_id) ON CONFLICT REPLACE)")

  }

  /**
   * SQLiteOpenHelper calls this only when oldVersion is below newVersion. Tracing 8 to 11: the
   * steps for 8, 9 and 10 run, then version is 11 and the loop stops. The do-while runs the first
   * step before checking.
   */
  override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    // Run upgrade step by step
    Log.d(TAG, "Upgrading from $oldVersion to $newVersion")

    var version = oldVersion
    do {
      Log.d(TAG, "Upgrade step $version to ${version + 1}")
      migrateUpOneVersion(db, version)
      version++
    } while (newVersion - version > 0)
  }

  /**
   * Maps the version being left to its migration. A version with no branch throws
   * NotImplementedError, which ends the upgrade with an exception.
   */
  private fun migrateUpOneVersion(db: SQLiteDatabase, oldVersion: Int) {
    when (oldVersion) {
      1 -> migrateV1ToV2(db)
      2 -> migrateV2ToV3(db)
      3 -> migrateV3ToV4(db)
      4 -> migrateV4ToV5(db)
      5 -> migrateV5ToV6(db)
      6 -> migrateV6ToV7(db)
      7 -> migrateV7ToV8(db)
      8 -> migrateV8ToV9(db)
      9 -> migrateV9ToV10(db)
      10 -> migrateV10ToV11(db)
      else -> throw kotlin.NotImplementedError("Migration to version ${oldVersion + 1} not implemented")
    }
  }

  /**
   * Uses the same statement as onCreate, so upgraded and fresh self_checkins tables match.
   */
  private fun migrateV10ToV11(db: SQLiteDatabase) {
    db.execSQL("CREATE TABLE self_checkins (self_checkin_id  TEXT  PRIMARY KEY, badge_id  TEXT, site_id  TEXT, site_name  TEXT, synced  INTEGER, checked_in_at  INTEGER, checked_out_at  INTEGER, json  TEXT, UNIQUE(self_checkin_id) ON CONFLICT REPLACE)")
  }

  private fun migrateV9ToV10(db: SQLiteDatabase) {
    db.execSQL("CREATE TABLE sites (site_id  TEXT  PRIMARY KEY, badge_id  TEXT, site_json  TEXT, UNIQUE(site_id) ON CONFLICT REPLACE)")
  }

  private fun migrateV8ToV9(db: SQLiteDatabase) {
    db.execSQL("CREATE TABLE ${AnnouncementDbHelper.TABLE_NAME} (" +
        "${AnnouncementDbHelper.COLUMN_ANNOUNCEMENT_ID} TEXT PRIMARY KEY, " +
        "${AnnouncementDbHelper.COLUMN_READ_AT} INTEGER, " +
        "${AnnouncementDbHelper.COLUMN_READ_AT_SYNCED} INTEGER, " +
        "${AnnouncementDbHelper.COLUMN_ANNOUNCEMENT_JSON} TEXT, " +
        "UNIQUE(${AnnouncementDbHelper.COLUMN_ANNOUNCEMENT_ID}) ON CONFLICT REPLACE)")
  }

  private fun migrateV7ToV8(db: SQLiteDatabase) {
    db.execSQL("ALTER TABLE answer_images ADD fast_synced INTEGER")
  }

  /**
   * Completed submissions created in migrateV5ToV6 lack case_file_id until this step adds it.
   */
  private fun migrateV6ToV7(db: SQLiteDatabase) {
    db.execSQL("ALTER TABLE ${CompletedFormSubmissionDbHelper.TABLE_NAME} ADD ${CompletedFormSubmissionDbHelper.COLUMN_CASE_FILE_ID} TEXT")
  }

  private fun migrateV5ToV6(db: SQLiteDatabase) {
    db.execSQL("CREATE TABLE ${CompletedFormSubmissionDbHelper.TABLE_NAME} (" +
        "${CompletedFormSubmissionDbHelper.COLUMN_FORM_SUBMISSION_ID} TEXT PRIMARY KEY, " +
        "${CompletedFormSubmissionDbHelper.COLUMN_ASSIGNMENT_ID} TEXT, " +
        "${CompletedFormSubmissionDbHelper.COLUMN_JSON} TEXT)")
  }

  private fun migrateV4ToV5(db: SQLiteDatabase) {
    db.execSQL("ALTER TABLE ${AssignmentDbHelper.TABLE_NAME} ADD ${AssignmentDbHelper.COLUMN_COMPLETED_AT} INTEGER")
  }

  private fun migrateV3ToV4(db: SQLiteDatabase) {
    db.execSQL("ALTER TABLE ${FormSubmissionDbHelper.TABLE_NAME} ADD ${FormSubmissionDbHelper.COLUMN_ASSIGNMENT_ID} TEXT")
  }

  private fun migrateV2ToV3(db: SQLiteDatabase) {
    db.execSQL("CREATE TABLE ${AssignmentDbHelper.TABLE_NAME} (" +
        "${AssignmentDbHelper.COLUMN_ID} TEXT PRIMARY KEY, " +
        "${AssignmentDbHelper.COLUMN_ASSIGNMENT_ID} TEXT, " +
        "${AssignmentDbHelper.COLUMN_FORM_ID} TEXT, " +
        "${AssignmentDbHelper.COLUMN_CASE_FILE_ID} TEXT, " +
        "${AssignmentDbHelper.COLUMN_BADGE_ID} TEXT, " +
        "${AssignmentDbHelper.COLUMN_BADGE_TYPE_ID} TEXT, " +
        "${AssignmentDbHelper.COLUMN_ASSIGNMENT_JSON} TEXT, " +
        "UNIQUE(${AssignmentDbHelper.COLUMN_ASSIGNMENT_ID}) ON CONFLICT REPLACE)")
  }

  /**
   * Dropping badges discards every stored badge row before the table is rebuilt.
   */
  private fun migrateV1ToV2(db: SQLiteDatabase) {
    db.execSQL("DROP TABLE badges")
    db.execSQL(
        "CREATE TABLE badges (" +
            "_id TEXT PRIMARY KEY, " +
            "badge_json TEXT)")
  }
}
