package com.lanvinor.virtualbadge.data.repositories.dbhelpers

import android.content.Context
import l4.a_2
import l4.e_2

object BriteDatabaseProvider {

  private var database: a_2? = null

  /**
   * Only the first caller's context is used, and later contexts are ignored until dropDatabase
   * clears the cache.
   */
  fun getBriteDatabase(context: Context): a_2 {
    if (database == null) {
      val dbHelper = BaseDbHelper(context)

      database = e_2.c_2()
          .a()
          .a(dbHelper, p5.a_2.b())
    }
    return database!!
  }

  fun dropDatabase(context: Context) {
    BaseDbHelper.dropDatabase(context)
    database = null
  }
}
