package app.announcements

import app.network.SuccessResponse
import io.reactivex.Single
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/** The signed-in user's announcements on the server: the list, one by id, and marking one read. */
interface AnnouncementApi {
    @GET("announcements")
    fun getAnnouncements(): Single<Response<AnnouncementsResponse>>

    @GET("announcements/{id}")
    fun getAnnouncement(@Path("id") id: String): Single<Response<AnnouncementResponse>>

    @POST("announcements/{id}/read")
    fun markAsRead(@Path("id") id: String): Single<Response<SuccessResponse>>
}
