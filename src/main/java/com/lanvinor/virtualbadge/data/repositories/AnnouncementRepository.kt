/*
 * Stores announcements in the shared database from BriteDatabaseProvider, as a JSON blob beside
 * the announcement_id, read_at and read_at_synced columns that queries filter on. Reads are
 * SqlBrite observables that re-emit when the announcements table changes through this database, so
 * later saves and updates reach open queries. A read moves from updateAnnouncementRead, which sets
 * read_at, to getUnsyncedReadAnnouncements, which lists it until updateAnnouncementReadSynced sets
 * the flag.
 */
package com.lanvinor.virtualbadge.data.repositories

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import app.badge.support.GsonProvider
import com.lanvinor.virtualbadge.data.Announcement
import com.lanvinor.virtualbadge.data.repositories.dbhelpers.BriteDatabaseProvider
import org.joda.time.DateTime
import io.reactivex.schedulers.Schedulers
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.functions.Function

class AnnouncementRepository private constructor(context: Context) {
    private val database = BriteDatabaseProvider.getBriteDatabase(context)
    private val gson = GsonProvider.gson
    /**
     * Rebuilds each announcement from announcement_json alone, so the JSON must be written
     * together with the read_at column to stay in step with the filters.
     */
    private val announcementsMapperFunction = Function<Cursor, Announcement> {
        gson.fromJson(it.getString(it.getColumnIndexOrThrow("announcement_json")), Announcement::class.java)
    }

    /**
     * mapToOne emits nothing when no row matches, so subscribers wait until the announcement is
     * saved.
     */
    fun getAnnouncement(announcementId: String): Observable<Announcement> {
        return database.createQuery("announcements", "SELECT * FROM announcements WHERE announcement_id = ?", announcementId)
                .mapToOne(announcementsMapperFunction)
    }

    fun getAnnouncements(): Observable<List<Announcement>> {
        return database.createQuery("announcements", "SELECT * FROM announcements")
                .mapToList(announcementsMapperFunction)
    }

    /**
     * Both 0 and NULL count as unsynced, so rows written without read_at_synced still appear once
     * read_at is set.
     */
    fun getUnsyncedReadAnnouncements(): Observable<List<Announcement>> {
        return database.createQuery("announcements", "SELECT * FROM announcements " +
                "WHERE read_at IS NOT NULL " +
                "AND (read_at_synced = 0 " +
                "  OR read_at_synced IS NULL)")
                .mapToList(announcementsMapperFunction)
    }

    fun saveAnnouncement(announcement: Announcement) {
        val values = ContentValues()
        values.put("announcement_id", announcement.id)
        values.put("read_at", announcement.readAt?.millis)
        values.put("announcement_json", gson.toJson(announcement))

        // REPLACE deletes a conflicting row and inserts a new one, so read_at_synced from the old
        // row is not carried over.
        database.insert("announcements", values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun saveAnnouncements(announcements: List<Announcement>) {
        // Runs on the io scheduler and returns at once; the caller gets no signal of completion or
        // error.
        Completable.fromAction {
            val transaction = database.newTransaction()
            try {
                for (announcement: Announcement in announcements) {
                    saveAnnouncement(announcement)
                }
                // If an insert throws, end() runs without markSuccessful and every row rolls back.
                transaction.markSuccessful()
            } finally {
                transaction.end()
            }
        }.subscribeOn(Schedulers.io())
                .subscribe()
    }

    fun updateAnnouncementRead(announcement: Announcement, readAt: DateTime): Int {
        val announcementRead = announcement.copy(readAt = readAt)
        val value = gson.toJson(announcementRead)

        val values = ContentValues()
        values.put("read_at", readAt.millis)
        values.put("announcement_json", value)

        // Returns the number of changed rows, 0 when no row has that id; read_at_synced is left as
        // it was.
        return database.update("announcements", values,
                "announcement_id = ?",
                announcement.id)
    }

    fun updateAnnouncementReadSynced(announcementId: String): Int {
        val values = ContentValues()
        values.put("read_at_synced", 1)

        return database.update("announcements", values,
                "announcement_id = ?",
                announcementId)
    }

    companion object {
        private var instance: AnnouncementRepository? = null
        /**
         * Holds only the application context; after destroyInstance the next call builds a new
         * repository.
         */
        fun getInstance(context: Context): AnnouncementRepository {
            if (instance == null) {
                instance = AnnouncementRepository(context.applicationContext)
            }

            return instance!!
        }

        fun destroyInstance() {
            instance = null
        }
    }
}
