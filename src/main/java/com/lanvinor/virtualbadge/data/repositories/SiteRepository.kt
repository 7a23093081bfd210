/*
 * Caches the sites of each badge as Gson JSON in the sites table. It exposes them as observables
 * that run again whenever that table changes through the shared BriteDatabase. saveSites replaces
 * a badge's whole list in one transaction, while saveSite upserts a single row.
 */
package com.lanvinor.virtualbadge.data.repositories

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE
import com.lanvinor.virtualbadge.data.Site
import com.lanvinor.virtualbadge.data.repositories.dbhelpers.BriteDatabaseProvider
import app.badge.support.GsonProvider
import io.reactivex.schedulers.Schedulers
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.functions.Function

  class SiteRepository private constructor(context: Context) {
  private val database = BriteDatabaseProvider.getBriteDatabase(context)
  private val gson = GsonProvider.gson
  private val sitesMapperFunction: Function<Cursor, Site> = Function { cursor ->
    val json = cursor.getString(cursor.getColumnIndexOrThrow("site_json"))
    gson.fromJson(json, Site::class.java)
  }

  companion object {

    private var INSTANCE: SiteRepository? = null

    @JvmStatic
    fun getInstance(context: Context): SiteRepository {
      if (INSTANCE == null) {
        INSTANCE = SiteRepository(context.applicationContext)
      }
      return INSTANCE!!
    }

    fun destroyInstance() {
      INSTANCE = null
    }

  }

  fun getSites(badgeId: String): Observable<List<Site>> {
    return database.createQuery("sites",
        "SELECT * FROM sites WHERE badge_id = ?",
        badgeId)
        .mapToList(sitesMapperFunction)
  }

  /**
   * mapToOne expects at most one row; when no row matches, nothing is emitted, so a subscriber
   * waits until the site is saved.
   */
  fun getSite(siteId: String, badgeId: String): Observable<Site> {
    return database.createQuery("sites",
        "SELECT * FROM sites WHERE site_id = ? AND badge_id = ?",
        siteId,
        badgeId)
        .mapToOne(sitesMapperFunction)
  }

  /**
   * site_id is unique across the whole table, so saving a site under one badge replaces a row with
   * the same id stored under another badge.
   */
  fun saveSite(site: Site, badgeId: String) {
    database.insert("sites", ContentValues().apply {
      put("site_id", site.id)
      put("site_json", gson.toJson(site))
      put("badge_id", badgeId)
    }, CONFLICT_REPLACE)
  }

  fun saveSites(sites: List<Site>?, badgeId: String) {

    Completable.fromAction {
      // The delete and inserts sit between newTransaction() and end(), with end in a finally so it
      // runs even if a save throws.
      val transaction = database.newTransaction()
      try {
        database.delete("sites",
            "badge_id = ?",
            badgeId)

        // A null list leaves the badge with no sites. If a save throws, the delete is rolled back
        // and the old list stays.
        sites?.forEach { site -> saveSite(site, badgeId) }
        transaction.markSuccessful()
      } finally {
        transaction.end()
      }
    }
        .subscribeOn(Schedulers.io())
        .subscribe()

  }

}
