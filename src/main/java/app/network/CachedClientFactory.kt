package app.network

import android.content.Context
import okhttp3.Cache
import okhttp3.OkHttpClient
import java.io.File

/**
 * HTTP clients for image loading: the user's token, the current badge when given, and a disk
 * cache so that images already seen still show offline.
 */
object CachedClientFactory {
    private const val CACHE_SIZE = 20L * 1024 * 1024

    @JvmStatic
    @JvmOverloads
    fun createClient(context: Context, token: String, badgeId: String? = null): OkHttpClient =
        ApiClient.authenticatedHttpClient(token)
            .addInterceptor { chain ->
                val request = chain.request().newBuilder()
                badgeId?.let { request.header("X-Virtual-Badge-Current-Badge-Id", it) }
                chain.proceed(request.build())
            }
            .cache(Cache(File(context.cacheDir, "images"), CACHE_SIZE))
            .build()
}
