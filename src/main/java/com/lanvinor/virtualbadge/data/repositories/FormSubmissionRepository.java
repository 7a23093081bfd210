/*
 * Records form submissions and the images referenced by their answers in SQLite, each with flags
 * that track upload progress. saveFormSubmission writes the submission with synced 0 and one
 * answer_images row per image id with synced and fast_synced 0. The getPending queries return rows
 * whose flags are still 0 and re-emit whenever their table changes. The update methods set a flag
 * on one row by _id, taking it out of the pending results, and the deleteSynced methods then
 * remove rows whose synced flag is 1. One shared instance is created lazily from the application
 * context.
 */
package com.lanvinor.virtualbadge.data.repositories;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanvinor.virtualbadge.data.AnswerImage;
import com.lanvinor.virtualbadge.data.FormSubmission;
import com.lanvinor.virtualbadge.data.repositories.dbhelpers.BaseDbHelper;
import com.google.gson.Gson;

import java.util.List;

import app.badge.support.GsonProvider;
import app.badge.support.ImageUtils;
import app.badge.support.Preconditions;

import com.squareup.sqlbrite2.BriteDatabase;
import com.squareup.sqlbrite2.SqlBrite;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import io.reactivex.functions.Function;

public class FormSubmissionRepository {

    // Singleton
    private static FormSubmissionRepository INSTANCE = null;

    public static FormSubmissionRepository getInstance(Context context) {
        Preconditions.checkNotNull(context, "context cannot be null");

        if (INSTANCE == null) {
            INSTANCE = new FormSubmissionRepository(context.getApplicationContext());
        }

        return INSTANCE;
    }

    private final BriteDatabase mDatabase;
    private final Gson mGson;
    private final Function<Cursor, FormSubmission> mFormSubmissionMapperFunction;
    private final Function<Cursor, AnswerImage> mAnswerImageMapperFunction;
    private final Context mContext;

    private FormSubmissionRepository(Context context) {
        BaseDbHelper helper = new BaseDbHelper(context);
        mDatabase = new SqlBrite.Builder()
                .build()
                .wrapDatabaseHelper(helper, Schedulers.io());
        mGson = GsonProvider.getGson();
        mContext = context;
        // The synced column, not the stored JSON, decides the flag: 1 gives true and any other
        // value false, so changes made by the update methods show even though the JSON is not
        // rewritten.
        mFormSubmissionMapperFunction = new Function<Cursor, FormSubmission>() {
            @Override
            public FormSubmission apply(Cursor cursor) {
                boolean synced = cursor.getInt(cursor.getColumnIndexOrThrow("synced")) == 1;
                String json = cursor.getString(cursor.getColumnIndexOrThrow("json"));
                FormSubmission formSubmission = mGson.fromJson(json, FormSubmission.class);
                formSubmission.setSynced(synced);
                return formSubmission;
            }
        };
        // Reads _id, image_path, badge_id and synced; form_submission_id and fast_synced stay in
        // the table only.
        mAnswerImageMapperFunction = new Function<Cursor, AnswerImage>() {
            @Override
            public AnswerImage apply(Cursor cursor) {
                String id = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                String localPath = cursor.getString(cursor.getColumnIndexOrThrow("image_path"));
                String badgeId = cursor.getString(cursor.getColumnIndexOrThrow("badge_id"));
                boolean synced = cursor.getInt(cursor.getColumnIndexOrThrow("synced")) == 1;

                return new AnswerImage(id, localPath, badgeId, synced);
            }
        };
    }

    /**
     * Both flags start at 0, so replacing an existing image row makes it pending again for both
     * normal and fast upload.
     */
    private void saveAnswerImage(String answerImageId, String formSubmissionId, String badgeId, String localImagePath) {
        ContentValues values = new ContentValues();
        values.put("_id", answerImageId);
        values.put("form_submission_id", formSubmissionId);
        values.put("badge_id", badgeId);
        values.put("synced", 0);
        values.put("fast_synced", 0);
        values.put("image_path", localImagePath);

        mDatabase.insert("answer_images", values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns the number of rows removed; rows still at synced 0 are kept.
     */
    public int deleteSyncedAnswerImages() {
        String whereClause = String.format("%s = 1", "synced");
        return mDatabase.delete("answer_images", whereClause);
    }

    public int deleteSyncedFormSubmissions() {
        String whereClause = String.format("%s = 1", "synced");
        return mDatabase.delete("form_submissions", whereClause);
    }

    public Observable<List<AnswerImage>> getPendingAnswerImages() {
        String sql = String.format("SELECT * FROM %s WHERE %s = 0",
                "answer_images",
                "synced");
        return mDatabase.createQuery("answer_images", sql)
                .mapToList(mAnswerImageMapperFunction);
    }

    /**
     * An image appears here only while neither flag is set; a row marked fast_synced leaves this
     * list but stays in getPendingAnswerImages until synced is set.
     */
    public Observable<List<AnswerImage>> getPendingFastAnswerImages() {
        String sql = String.format("SELECT * FROM %s WHERE %s = 0 AND %s = 0",
                "answer_images",
                "fast_synced",
                "synced");
        return mDatabase.createQuery("answer_images", sql)
                .mapToList(mAnswerImageMapperFunction);
    }

    public Observable<List<FormSubmission>> getPendingFormSubmissions() {
        String sql = String.format("SELECT * FROM %s WHERE %s = 0",
                "form_submissions",
                "synced");
        return mDatabase.createQuery("form_submissions", sql)
                .mapToList(mFormSubmissionMapperFunction);
    }

    /**
     * The submission and its image rows are separate inserts outside any transaction, and each is
     * written with its flags at 0.
     */
    public void saveFormSubmission(FormSubmission formSubmission) {

        ContentValues values = new ContentValues();
        values.put("_id", formSubmission.getId());
        values.put("synced", 0);
        values.put("form_id", formSubmission.getFormId());
        values.put("badge_id", formSubmission.getBadgeId());
        values.put("case_file_id", formSubmission.getCaseFileId());
        values.put("assignment_id", formSubmission.getAssignmentId());
        values.put("json", mGson.toJson(formSubmission));

        mDatabase.insert("form_submissions", values, SQLiteDatabase.CONFLICT_REPLACE);

        // Generate and store local answer images references
        for (FormSubmission.Answer answer : formSubmission.getAnswers()) {
            for (String imageId : answer.getImageIds()) {
                // Each image id gets its local file path from ImageUtils and is recorded against
                // this submission and its badge.
                String localImagePath = ImageUtils.getFormSubmissionImagePath(mContext, imageId);
                saveAnswerImage(imageId, formSubmission.getId(), formSubmission.getBadgeId(), localImagePath);
            }
        }
    }

    /**
     * Sets only fast_synced, so the image leaves getPendingFastAnswerImages but stays pending for
     * the full upload.
     */
    public void updateAnswerImageFastSynced(String answerImageId) {
        final String whereClause = String.format("%s = ?", "_id");
        ContentValues values = new ContentValues();
        values.put("fast_synced", true);
        mDatabase.update("answer_images", values, whereClause, answerImageId);
    }

    /**
     * Setting synced removes the image from both pending queries and lets deleteSyncedAnswerImages
     * remove it.
     */
    public void updateAnswerImageSynced(String answerImageId) {
        final String whereClause = String.format("%s = ?", "_id");
        ContentValues values = new ContentValues();
        values.put("synced", true);
        mDatabase.update("answer_images", values, whereClause, answerImageId);
    }

    /**
     * The JSON column is left unchanged; the mapper reports the new state from the synced column.
     */
    public void updateFormSubmissionSynced(String formSubmissionId) {
        final String whereClause = String.format("%s = ?", "_id");
        ContentValues values = new ContentValues();
        values.put("synced", true);
        mDatabase.update("form_submissions", values, whereClause, formSubmissionId);
    }

    /**
     * Clears the shared instance so the next getInstance builds a new one.
     */
    public static void destroyInstance() {
        INSTANCE = null;
    }
}
