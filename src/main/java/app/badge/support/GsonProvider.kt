/*
 * Builds one shared Gson on first access, with DateTimeAdapter registered for the type returned by
 * DateTimeAdapter.adapterType().
 */
package app.badge.support

import app.network.DateTimeAdapter
import com.google.gson.Gson
import com.google.gson.GsonBuilder

object GsonProvider {
    @JvmStatic
    val gson: Gson by lazy {
        GsonBuilder().registerTypeAdapter(DateTimeAdapter.adapterType(), DateTimeAdapter()).create()
    }
}
