package app.network

import app.badge.support.GsonProvider
import com.lanvinor.virtualbadge.BuildConfig
import okhttp3.OkHttpClient
import io.reactivex.schedulers.Schedulers
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit clients for the server at BuildConfig.SERVER_URL: JSON through the app's Gson,
 * calls as Call or RxJava 2 types. A token, when given, goes in every request's Authorization header.
 */
object ApiClient {
    private val anonymous: Retrofit by lazy { build(OkHttpClient()) }

    @JvmStatic
    fun getClient(): Retrofit = anonymous

    @JvmStatic
    fun getClient(token: String): Retrofit = build(authenticatedHttpClient(token).build())

    fun authenticatedHttpClient(token: String): OkHttpClient.Builder = OkHttpClient.Builder()
        .addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer $token").build())
        }

    private fun build(client: OkHttpClient): Retrofit = Retrofit.Builder()
        .baseUrl(BuildConfig.SERVER_URL)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create(GsonProvider.gson))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
        .build()
}
