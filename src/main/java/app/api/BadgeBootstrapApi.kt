/*
 * Declares the same GET request for a badge's bootstrap data two ways, as an RxJava Single and as
 * a Retrofit Call.
 */
package app.api

import com.lanvinor.virtualbadge.data.Bootstrap
import io.reactivex.Single
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

interface BadgeBootstrapApi {

    @GET("badges/{id}/bootstrap")
    fun getBootstrapSingle(@Path("id") badgeId: String) : Single<Bootstrap>

    @GET("badges/{id}/bootstrap")
    fun getBootstrapCall(@Path("id") badgeId: String) : Call<Bootstrap>
}
