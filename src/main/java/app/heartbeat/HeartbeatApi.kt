/*
 * Retrofit endpoint that posts the current badge's heartbeat as a form with optional longitude and
 * latitude, sending the badge id in a header.
 */
package app.heartbeat

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST

interface HeartbeatApi {
    @FormUrlEncoded
    @POST("current_badge/heartbeat")
    fun heartbeat(
            @Header("X-Virtual-Badge-Current-Badge-Id") badgeId: String,
            @Field("longitude") longitude: Double?,
            @Field("latitude") latitude: Double?
    ): Call<HeartbeatResponse>
}
