/*
 * Keeps a local SQLite copy of badges as JSON rows and exposes it as Observables that re-run their
 * query whenever the badges table changes through this BriteDatabase. refreshBadges pulls the list
 * from the remote badge service and hands it to saveBadges, whose writes then make subscribers of
 * getBadges receive a new sorted list. One shared instance is built lazily from the application
 * context. The authentication token is read once at construction, so a new token reaches the
 * service only after destroyInstance and another getInstance.
 */
package com.lanvinor.virtualbadge.data.repositories;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.lanvinor.virtualbadge.data.Badge;
import com.lanvinor.virtualbadge.data.SharedPrefsSessionManager;
import com.lanvinor.virtualbadge.data.repositories.dbhelpers.BaseDbHelper;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.api.BadgeService;
import app.api.ListBadgeResponse;
import app.badge.support.GsonProvider;
import app.badge.support.Preconditions;
import app.network.ApiClient;

import com.squareup.sqlbrite2.BriteDatabase;
import com.squareup.sqlbrite2.SqlBrite;

import org.json.JSONObject;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

public class BadgeRepository {

    // Singleton
    private static BadgeRepository INSTANCE = null;

    /**
     * Returns the shared instance, building it on the first call from the application context so
     * no shorter-lived context is held.
     */
    public static BadgeRepository getInstance(Context context) {
        Preconditions.checkNotNull(context, "context cannot be null");

        if (INSTANCE == null) {
            INSTANCE = new BadgeRepository(context.getApplicationContext());
        }

        return INSTANCE;
    }

    private final BriteDatabase mDatabase;
    private final Gson mGson;
    private final Function<Cursor, Badge> mBadgeMapperFunction;
    private final BadgeService mBadgeService;
    private final String mAllColumnsSelect;
    private final Comparator<? super Badge> mBadgeSort;

    private BadgeRepository(Context context) {
        BaseDbHelper helper = new BaseDbHelper(context);
        mDatabase = new SqlBrite.Builder()
                .build()
                .wrapDatabaseHelper(helper, Schedulers.io());
        mAllColumnsSelect = TextUtils.join(",", new String[]{
                "_id",
                "badge_json"});
        mGson = GsonProvider.getGson();
        // Parses badge_json twice: first into a plain HashMap with a fresh default Gson, then that
        // map is turned into a JSONObject string and parsed into a Badge with the shared Gson.
        mBadgeMapperFunction = new Function<Cursor, Badge>() {
            @Override
            public Badge apply(Cursor cursor) {
                String json = cursor.getString(cursor.getColumnIndexOrThrow("badge_json"));
                Map<String, Object> map = new Gson().fromJson(json, HashMap.class);
                return mGson.fromJson(String.valueOf(new JSONObject(map)), Badge.class);
            }
        };
        mBadgeService = ApiClient.getClient(new SharedPrefsSessionManager(context).getAuthenticationToken()).create(BadgeService.class);
        mBadgeSort = new Comparator<Badge>() {
            @Override
            public int compare(Badge lhs, Badge rhs) {
                // Approved badges sort before unapproved ones. Otherwise the order comes from
                // comparing creation times, newest first; equal ones keep their stored order.
                if (lhs.isApproved() == rhs.isApproved() && lhs.getCreatedAt().isEqual(rhs.getCreatedAt())) return 0;
                // Example: both approved and lhs created after rhs, so isBefore is false and -1
                // puts lhs first; lhs unapproved and rhs approved makes both clauses false, giving
                // 1.
                return lhs.isApproved() && !rhs.isApproved() || (lhs.isApproved() || !rhs.isApproved()) && !lhs.getCreatedAt().isBefore(rhs.getCreatedAt()) ? -1 : 1;
            }
        };
    }

    public Observable<Badge> getBadge(String badgeId) {
        Preconditions.checkNotNull(badgeId, "badgeId cannot be null");

        String sql = String.format(
                "SELECT %s FROM %s WHERE %s = ?", mAllColumnsSelect, "badges", "_id"
        );

        // Emits again each time the badges table changes, so callers see updates without asking
        // again.
        return mDatabase.createQuery("badges", sql, badgeId)
                .mapToOne(mBadgeMapperFunction);
    }

    public Observable<List<Badge>> getBadges() {
        String sql = String.format("SELECT %s FROM %s", mAllColumnsSelect, "badges");
        return mDatabase
                .createQuery("badges", sql)
                .mapToList(mBadgeMapperFunction)
                .map(new Function<List<Badge>, List<Badge>>() {
                    @Override
                    public List<Badge> apply(List<Badge> badges) {
                        // Copies before sorting so the list emitted by mapToList is not reordered
                        // in place.
                        List<Badge> filteredList = new ArrayList<>(badges);
                        Collections.sort(filteredList, mBadgeSort);
                        return filteredList;
                    }
                });
    }

    public void refreshBadges() {
        Log.d("VB/BadgeRepo", "refresh badges");
        // saveBadges replaces the old rows in one transaction. Errors are only printed.
        mBadgeService
                .listBadges()
                .map(new Function<ListBadgeResponse, List<Badge>>() {
                    @Override
                    public List<Badge> apply(ListBadgeResponse listBadgeResponse) {
                        // Only the badge list from the response is kept, and it becomes the full
                        // new contents of the table.
                        return listBadgeResponse.getBadges();
                    }
                })
                .subscribe(new Consumer<List<Badge>>() {
                    @Override
                    public void accept(List<Badge> badges) {
                        saveBadges(badges);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // On failure nothing is written, so the previously stored badges stay
                        // visible.
                        throwable.printStackTrace();
                    }
                });
    }

    /**
     * Stores the badge under its id as JSON produced by the shared Gson, which the mapper later
     * reads back.
     */
    public void saveBadge(Badge badge) {
        Preconditions.checkNotNull(badge, "badge cannot be null");

        ContentValues values = new ContentValues();
        values.put("_id", badge.getId());
        values.put("badge_json", mGson.toJson(badge));

        // A row with a conflicting key is replaced instead of making the insert fail.
        mDatabase.insert("badges", values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Replaces the whole table with the given list; an empty list leaves no badges stored.
     */
    public void saveBadges(List<Badge> badges) {
        Preconditions.checkNotNull(badges, "badges cannot be null");

        // The old rows go in the same transaction, so observers never see an empty table and a
        // failed save keeps them. markSuccessful is reached only if every save succeeded; end runs
        // in every case.
        BriteDatabase.Transaction transaction = mDatabase.newTransaction();

        try {
            // Clear old badges
            mDatabase.delete("badges", "");

            for (Badge badge : badges) {
                saveBadge(badge);
            }

            transaction.markSuccessful();
        } finally {
            transaction.end();
        }
    }

    /**
     * Drops the shared instance so the next getInstance opens a new database wrapper and reads the
     * current token.
     */
    public static void destroyInstance() {
        INSTANCE = null;
    }
}
