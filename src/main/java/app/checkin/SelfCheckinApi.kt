/*
 * Retrofit endpoint that posts a self check-in to self_checkins/{uuid}/sync, with the current
 * badge id in a header and the record as the JSON body.
 */
package app.checkin

import app.network.SuccessResponse
import com.lanvinor.virtualbadge.data.SelfCheckin
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface SelfCheckinApi {
    @POST("self_checkins/{uuid}/sync")
    fun syncSelfCheckin(
            @Header("X-Virtual-Badge-Current-Badge-Id") badgeId: String,
            @Path("uuid") uuid: String,
            @Body selfCheckin: SelfCheckin
    ): Call<SuccessResponse>
}
