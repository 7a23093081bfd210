/*
 * Retrofit calls for badges: the user's own list, and the organization badges that an acting badge
 * reads, approves, rejects or deactivates. The acting badge is named in the
 * X-Virtual-Badge-Current-Badge-Id header, and Retrofit leaves out a header whose value is null.
 */
package app.api

import app.badge.api.RejectRequest
import app.network.SuccessResponse
import io.reactivex.Observable
import io.reactivex.Single
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface BadgeService {
    @GET("badges")
    fun listBadges(): Single<ListBadgeResponse>

    /** The badges of the organization that the acting badge may approve. */
    @GET("organization_badges")
    fun organizationBadges(@Header("X-Virtual-Badge-Current-Badge-Id") currentBadgeId: String): Single<ListBadgeResponse>

    /**
     * Wrapped in Response, so an HTTP error status reaches the caller as a value rather than as an
     * error.
     */
    @GET("organization_badges/{id}")
    fun organizationBadge(@Header("X-Virtual-Badge-Current-Badge-Id") currentBadgeId: String?,
                          @Path("id") badgeId: String): Single<Response<BadgeResponse>>

    /**
     * expires_at goes as a form field, in whatever text format the caller gives.
     */
    @FormUrlEncoded
    @POST("organization_badges/{id}/approve")
    fun approveBadge(@Path("id") badgeId: String,
                     @Header("X-Virtual-Badge-Current-Badge-Id") currentBadgeId: String?,
                     @Field("expires_at") expiresAt: String): Observable<SuccessResponse>

    /**
     * The reason goes as a JSON body, unlike approve's form field.
     */
    @POST("organization_badges/{id}/reject")
    fun rejectBadge(@Header("X-Virtual-Badge-Current-Badge-Id") currentBadgeId: String?,
                    @Path("id") badgeId: String,
                    @Body request: RejectRequest): Observable<SuccessResponse>

    @POST("organization_badges/{id}/deactivate")
    fun deactivateBadge(@Path("id") badgeId: String,
                        @Header("X-Virtual-Badge-Current-Badge-Id") currentBadgeId: String?): Observable<SuccessResponse>
}
