/*
 * Retrofit interface for the badge backend. Lookups of organizations use RxJava types, while
 * credential calls return plain Retrofit Calls. Both credential calls send the current badge id in
 * a custom header.
 */
package api

import app.network.SuccessResponse
import com.lanvinor.virtualbadge.data.Badge
import io.reactivex.Observable
import io.reactivex.Single
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

interface VirtualBadgeApi {
    /**
     * The request body is a plain string map, and the reply is wrapped in Response so callers can
     * inspect the HTTP status before reading the body.
     */
    @POST("organizations/check_mobile_code")
    fun checkOrganizationMobileCode(@Body body: HashMap<String, String>): Single<Response<OrganizationResponse>>

    @GET("organizations")
    fun getOrganizations(): Observable<OrganizationsResponse>

    /**
     * Multipart upload: the badge type id travels as a form field and the second part is passed
     * through as given.
     */
    @Multipart
    @POST("badges")
    fun createBadge(@Part("badge[badge_type_id]") badgeTypeId: RequestBody,
                    @Part part: MultipartBody.Part): Single<Response<Badge>>

    @POST("user_credentials")
    fun createUserCredential(@Header("X-Virtual-Badge-Current-Badge-Id") badgeId: String,
                             @Body request: UserCredentialRequest): Call<SuccessResponse>

    /**
     * The uuid path segment picks which attachment record receives the raw request body.
     */
    @POST("user_credential_attachments/{uuid}/upload_attachment")
    fun uploadAttachment(@Header("X-Virtual-Badge-Current-Badge-Id") badgeId: String,
                         @Path("uuid") uuid: String,
                         @Body request: RequestBody): Call<SuccessResponse>
}
