package app.badge.support

import app.network.DateTimeAdapter
import com.google.gson.Gson
import com.google.gson.GsonBuilder

object GsonProvider {
    /**
     * Kotlin's default lazy is synchronized, so the Gson instance is built once on first use and
     * shared across threads.
     */
    private val gsonLazy: Lazy<Gson> = lazy {
        GsonBuilder().registerTypeAdapter(DateTimeAdapter.adapterType(), DateTimeAdapter()).create()
    }

    private val lazyGson: Gson by gsonLazy

    @JvmStatic
    val gson: Gson
        get() = lazyGson
}
