package tracking

import app.network.SuccessResponse
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.Path

/** The server's record of a badge holder's answer to location tracking. */
interface TrackingApi {
    /** Records that tracking was refused for the badge; status is e.g. "denied_tracking". */
    @FormUrlEncoded
    @POST("badges/{badge_id}/tracking")
    fun denyTracking(@Path("badge_id") badgeId: String, @Field("status") status: String): Call<SuccessResponse>
}
