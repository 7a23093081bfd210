package com.lanvinor.virtualbadge.data.repositories

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE
import com.lanvinor.virtualbadge.data.Site
import com.lanvinor.virtualbadge.data.repositories.dbhelpers.BriteDatabaseProvider
import app.badge.support.g_2
import p5.a_2
import q4.b_2
import q4.k_2
import w4.f_2

  /**
   * Sites are stored whole as JSON in site_json. site_id is unique across all badges, so saving
   * the same site for another badge replaces the row and moves it to that badge.
   */
  class SiteRepository private constructor(context: Context) {
  private val database = BriteDatabaseProvider.getBriteDatabase(context)
  private val gson = g_2.b()
  private val sitesMapperFunction: f_2<Cursor, Site> = f_2 { cursor ->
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

  fun getSites(badgeId: String): k_2<List<Site>> {
    return database.b("sites",
        "SELECT * FROM sites WHERE badge_id = ?",
        badgeId)
        .n0(sitesMapperFunction)
  }

  fun getSite(siteId: String, badgeId: String): k_2<Site> {
    return database.b("sites",
        "SELECT * FROM sites WHERE site_id = ? AND badge_id = ?",
        siteId,
        badgeId)
        .o0(sitesMapperFunction)
  }

  fun saveSite(site: Site, badgeId: String) {
    database.m("sites", ContentValues().apply {
      put("site_id", site.id)
      put("site_json", gson.toJson(site))
      put("badge_id", badgeId)
    }, CONFLICT_REPLACE)
  }

  /**
   * This replaces a badge's whole site list by deleting its rows first. A null or empty list
   * leaves the badge with no sites.
   */
  fun saveSites(sites: List<Site>?, badgeId: String) {

    b_2.e {
      // The delete and inserts sit between p() and D0(), with D0 in a finally so it runs even if a
      // save throws.
      val transaction: l4.a_2.f_2 = database.p()
      try {
        database.f("sites",
            "badge_id = ?",
            badgeId)

        sites?.forEach { site -> saveSite(site, badgeId) }
        transaction.Q()
      } finally {
        transaction.D0()
      }
    }
        .k(a_2.b())
        .g()

  }

}
