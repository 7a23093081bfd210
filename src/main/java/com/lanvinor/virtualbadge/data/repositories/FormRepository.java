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

import l4.a_2;
import l4.e_2;

import q4.k_2;

import w4.f_2;

public class FormRepository {

    // Singleton
    private static FormRepository INSTANCE = null;

    /**
     * Only the application context is kept; the first instance lives until destroyInstance.
     */
    public static FormRepository getInstance(Context context) {
        Preconditions.checkNotNull(context, "context cannot be null");

        if (INSTANCE == null) {
            INSTANCE = new FormRepository(context.getApplicationContext());
        }

        return INSTANCE;
    }

    private final a_2 mDatabase;
    private final Gson mGson;
    private final f_2<Cursor, Form> mFormMapperFunction;
    private final String mAllColumnsSelect;

    private FormRepository(Context context) {
        BaseDbHelper helper = new BaseDbHelper(context.getApplicationContext());
        a_2 mDatabase = new e_2.c_2()
                .a()
                .a(helper, p5.a_2.b());
        this.mDatabase = mDatabase;
        // The mapper reads form_json by name, so it must stay in this list.
        mAllColumnsSelect = TextUtils.join(",", new String[]{
                "_id",
                "form_id",
                "badge_id",
                "form_json"});
        mGson = GsonProvider.getGson();
        mFormMapperFunction = new f_2<Cursor, Form>() {
            @Override
            public Form apply(Cursor cursor) {
                String json = cursor.getString(cursor.getColumnIndexOrThrow("form_json"));
                return mGson.fromJson(json, Form.class);
            }
        };
    }

    /**
     * Called only from saveForms, inside its transaction.
     */
    private void saveForm(Form form, String badgeId) {
        Preconditions.checkNotNull(form, "form cannot be null");
        Preconditions.checkNotNull(badgeId, "badgeId cannot be null");

        ContentValues values = new ContentValues();
        values.put("form_id", form.getId());
        values.put("badge_id", badgeId);
        values.put("form_json", mGson.toJson(form));

        // Rows are replaced on conflict instead of failing.
        mDatabase.m("forms", values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * A form is found by the pair of form_id and badge_id; both are bound as arguments.
     */
    public k_2<Form> getForm(String formId, String badgeId) {
        Preconditions.checkNotNull(formId, "formId cannot be null");

        String sql = "SELECT " + mAllColumnsSelect + " FROM forms" +
                " WHERE form_id = ?" +
                " AND badge_id = ?";

        return mDatabase.b("forms", sql, formId, badgeId)
                .o0(mFormMapperFunction);
    }

    public k_2<List<Form>> getForms(String badgeId) {
        Preconditions.checkNotNull(badgeId, "badgeId cannot be null");

        String sql = "SELECT " + mAllColumnsSelect + " FROM forms" +
                " WHERE badge_id = ?";

        return mDatabase.b("forms", sql, badgeId)
                .n0(mFormMapperFunction);
    }

    public void saveForms(List<Form> forms, String badgeId) {
        Preconditions.checkNotNull(forms, "forms cannot be null");
        Preconditions.checkNotNull(badgeId, "badgeId cannot be null");

        // The delete and every insert share one transaction. Q is reached only if all saves
        // succeed, and D0 always runs.
        a_2.f_2 transaction = mDatabase.p();

        try {
            // Delete old forms
            mDatabase.f("forms", "");

            for (Form form : forms) {
                saveForm(form, badgeId);
            }

            transaction.Q();
        } finally {
            transaction.D0();
        }
    }

    /**
     * The next getInstance builds a fresh instance.
     */
    public static void destroyInstance() {
        INSTANCE = null;
    }
}
