/*
 * Keeps each badge's self check-ins in the self_checkins table of the shared BriteDatabase. The
 * whole object is stored as Gson JSON, and a few fields are copied into columns that the WHERE
 * clauses filter on. Reads rebuild objects only from that JSON. A row stays unsynced until
 * updateSynced sets it to 1, and saveSelfCheckins will not overwrite an unsynced row with fetched
 * data.
 */
package com.lanvinor.virtualbadge.data.repositories

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE
import com.lanvinor.virtualbadge.data.SelfCheckin
import com.lanvinor.virtualbadge.data.repositories.dbhelpers.BriteDatabaseProvider
import app.badge.support.GsonProvider
import io.reactivex.schedulers.Schedulers
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.functions.Function

class SelfCheckinRepository private constructor(context: Context) {
  private val database = BriteDatabaseProvider.getBriteDatabase(context)
  private val gson = GsonProvider.gson
  private val selfCheckinsMapperFunction = Function<Cursor, SelfCheckin> { cursor ->
    val json = cursor.getString(cursor.getColumnIndexOrThrow("json"))
    gson.fromJson(json, SelfCheckin::class.java)
  }

  fun getSelfCheckin(selfCheckinId: String, badgeId: String): SelfCheckin? =
      database.query("SELECT * FROM self_checkins WHERE self_checkin_id = ? AND badge_id = ?",
          selfCheckinId,
          badgeId).let { cursor ->
        if (cursor.count > 0) {
          cursor.moveToFirst()
          selfCheckinsMapperFunction.apply(cursor).also { cursor.close() }
        } else {
          cursor.close()
          null
        }
      }

  /**
   * Open means checked_out_at is NULL, which is the case when checkedOutAt was null at save time.
   * There is no ORDER BY, so with several open rows the one returned is whichever SQLite yields
   * first.
   */
  fun getCurrentSelfCheckin(badgeId: String): SelfCheckin? =
      database.query("SELECT * FROM self_checkins WHERE checked_out_at IS NULL AND badge_id = ?",
          badgeId).let { cursor ->
        if (cursor.count > 0) {
          cursor.moveToFirst()
          selfCheckinsMapperFunction.apply(cursor).also { cursor.close() }
        } else {
          cursor.close()
          null
        }
      }

  /**
   * The unique self_checkin_id with CONFLICT_REPLACE makes a repeat save overwrite the row, even
   * one stored under another badge. Null dates become NULL columns, and synced true is stored as
   * 1.
   */
  fun saveSelfCheckin(selfCheckin: SelfCheckin, badgeId: String) {
    database.insert("self_checkins",
        ContentValues().apply {
          put("self_checkin_id", selfCheckin.id)
          put("badge_id", badgeId)
          put("site_id", selfCheckin.siteId)
          put("site_name", selfCheckin.siteName)
          put("synced", selfCheckin.synced)
          put("checked_in_at", selfCheckin.checkedInAt?.millis)
          put("checked_out_at", selfCheckin.checkedOutAt?.millis)
          put("json", gson.toJson(selfCheckin))
        },
        CONFLICT_REPLACE)
  }

  /**
   * Emits the rows with synced 0 at once, and again after each change to self_checkins made
   * through this BriteDatabase, including updateSynced.
   */
  fun getPendingSelfCheckins(): Observable<List<SelfCheckin>> {
    return database.createQuery("self_checkins",
        "SELECT * FROM self_checkins WHERE synced = 0").mapToList(
        selfCheckinsMapperFunction)
  }

  fun updateSynced(selfCheckinId: String) {
    database.update("self_checkins",
        ContentValues().apply {
          put("synced", true)
        },
        "self_checkin_id = ?",
        selfCheckinId)
  }

  /**
   * Runs on the io scheduler and returns without waiting for the writes. A fetched check-in is
   * written only if no row for its id and badge exists or the stored row is already synced. For
   * example, a stored row with synced 0 keeps its local data and the fetched copy is skipped.
   */
  fun saveSelfCheckins(selfCheckins: List<SelfCheckin>, badgeId: String) {
    Completable.fromAction {
      val transaction = database.newTransaction()
      try {
        for (selfCheckin in selfCheckins) {
          // A null id throws here. markSuccessful is then skipped and end still runs from the finally.
          val cachedCheckIn = getSelfCheckin(selfCheckin.id!!, badgeId)

          // If already exists, check if it has been synced, if so, save this one
          if (cachedCheckIn == null || cachedCheckIn.synced) {
            saveSelfCheckin(selfCheckin, badgeId)
          }
        }
        transaction.markSuccessful()
      } finally {
        transaction.end()
      }
    }
        .subscribeOn(Schedulers.io())
        .subscribe()
  }

  /**
   * Works across all badges and returns the number of rows removed; open or unsynced check-ins are
   * kept.
   */
  fun deleteSyncedAndCheckedOutSelfCheckins(): Int {
    val where = String.format("%s = 1 AND %s IS NOT NULL",
        "synced",
        "checked_out_at")
    return database.delete("self_checkins", where)
  }

  companion object {

    private var INSTANCE: SelfCheckinRepository? = null

    fun getInstance(context: Context): SelfCheckinRepository {
      if (INSTANCE == null) {
        INSTANCE = SelfCheckinRepository(context.applicationContext)
      }
      return INSTANCE!!
    }

    fun destroyInstance() {
      INSTANCE = null
    }
  }

}
