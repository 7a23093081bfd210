/*
 * Stores each badge's forms in SQLite as JSON rows tagged with form_id and badge_id, and serves
 * them as Observables that re-run whenever the forms table changes through this BriteDatabase.
 * saveForms is the only write path: it swaps one badge's stored forms for a new list inside a
 * transaction, calling saveForm for each. A single shared instance is created lazily and cleared
 * by destroyInstance.
 */
package com.lanvinor.virtualbadge.data.repositories;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lanvinor.virtualbadge.data.Form;
import com.lanvinor.virtualbadge.data.repositories.dbhelpers.BaseDbHelper;
import com.google.gson.Gson;

import java.util.List;

import app.badge.support.GsonProvider;
import app.badge.support.Preconditions;

import com.squareup.sqlbrite2.BriteDatabase;
import com.squareup.sqlbrite2.SqlBrite;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import io.reactivex.functions.Function;

public class FormRepository {

    // Singleton
    private static FormRepository INSTANCE = null;

    /**
     * Creates the shared instance on the first call; later calls return it whatever context is
     * passed.
     */
    public static FormRepository getInstance(Context context) {
        Preconditions.checkNotNull(context, "context cannot be null");

        if (INSTANCE == null) {
            INSTANCE = new FormRepository(context.getApplicationContext());
        }

        return INSTANCE;
    }

    private final BriteDatabase mDatabase;
    private final Gson mGson;
    private final Function<Cursor, Form> mFormMapperFunction;
    private final String mAllColumnsSelect;

    private FormRepository(Context context) {
        BaseDbHelper helper = new BaseDbHelper(context.getApplicationContext());
        mDatabase = new SqlBrite.Builder()
                .build()
                .wrapDatabaseHelper(helper, Schedulers.io());
        // Column list used by both queries; the mapper reads only form_json.
        mAllColumnsSelect = TextUtils.join(",", new String[]{
                "_id",
                "form_id",
                "badge_id",
                "form_json"});
        mGson = GsonProvider.getGson();
        mFormMapperFunction = new Function<Cursor, Form>() {
            @Override
            public Form apply(Cursor cursor) {
                String json = cursor.getString(cursor.getColumnIndexOrThrow("form_json"));
                return mGson.fromJson(json, Form.class);
            }
        };
    }

    /**
     * Private so that inserts happen only from saveForms, inside its transaction and after that
     * badge's old rows are gone.
     */
    private void saveForm(Form form, String badgeId) {
        Preconditions.checkNotNull(form, "form cannot be null");
        Preconditions.checkNotNull(badgeId, "badgeId cannot be null");

        ContentValues values = new ContentValues();
        values.put("form_id", form.getId());
        values.put("badge_id", badgeId);
        values.put("form_json", mGson.toJson(form));

        // A conflicting row is replaced instead of failing the insert.
        mDatabase.insert("forms", values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Matches on both ids, so the same form id stored under two badges yields only the row for
     * badgeId.
     */
    public Observable<Form> getForm(String formId, String badgeId) {
        Preconditions.checkNotNull(formId, "formId cannot be null");

        String sql = "SELECT " + mAllColumnsSelect + " FROM forms" +
                " WHERE form_id = ?" +
                " AND badge_id = ?";

        return mDatabase.createQuery("forms", sql, formId, badgeId)
                .mapToOne(mFormMapperFunction);
    }

    public Observable<List<Form>> getForms(String badgeId) {
        Preconditions.checkNotNull(badgeId, "badgeId cannot be null");

        String sql = "SELECT " + mAllColumnsSelect + " FROM forms" +
                " WHERE badge_id = ?";

        // Emits the badge's current forms now and again after every change to the forms table.
        return mDatabase.createQuery("forms", sql, badgeId)
                .mapToList(mFormMapperFunction);
    }

    public void saveForms(List<Form> forms, String badgeId) {
        Preconditions.checkNotNull(forms, "forms cannot be null");
        Preconditions.checkNotNull(badgeId, "badgeId cannot be null");

        // The delete and every insert share one transaction. markSuccessful is reached only if all
        // saves succeed, and end always runs.
        BriteDatabase.Transaction transaction = mDatabase.newTransaction();

        try {
            // Delete this badge's old forms
            mDatabase.delete("forms", "badge_id = ?", badgeId);

            for (Form form : forms) {
                saveForm(form, badgeId);
            }

            transaction.markSuccessful();
        } finally {
            transaction.end();
        }
    }

    /**
     * Clears the shared instance so the next getInstance builds a fresh one.
     */
    public static void destroyInstance() {
        INSTANCE = null;
    }
}
