/*
 * Holds one BriteDatabase for the process, created lazily over BaseDbHelper with query
 * notifications on the io scheduler. Both methods are synchronized, so creating and dropping
 * cannot interleave.
 */
package com.lanvinor.virtualbadge.data.repositories.dbhelpers

import android.content.Context
import com.squareup.sqlbrite2.BriteDatabase
import com.squareup.sqlbrite2.SqlBrite
import io.reactivex.schedulers.Schedulers

object BriteDatabaseProvider {

  private var database: BriteDatabase? = null

  @Synchronized
  fun getBriteDatabase(context: Context): BriteDatabase {
    if (database == null) {
      val dbHelper = BaseDbHelper(context)

      database = SqlBrite.Builder()
          .build()
          .wrapDatabaseHelper(dbHelper, Schedulers.io())
    }
    return database!!
  }

  @Synchronized
  fun dropDatabase(context: Context) {
    BaseDbHelper.dropDatabase(context)
    database = null
  }
}
