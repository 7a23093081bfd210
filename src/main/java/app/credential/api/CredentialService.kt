/*
 * Retrofit endpoints for one organization user credential: fetch it, approve it or reject it.
 * Every call sends the current badge id as a header and the credential uuid in the path. Each call
 * returns a Single that emits the parsed response once.
 */
package app.credential.api

import app.network.SuccessResponse
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface CredentialService {
    @GET("organization_user_credentials/{uuid}")
    fun getUserCredential(
        @Header("X-Virtual-Badge-Current-Badge-Id") badgeId: String,
        @Path("uuid") credentialUuid: String
    ): Single<UserCredentialResponse>

    @POST("organization_user_credentials/{uuid}/approve")
    fun approve(
        @Header("X-Virtual-Badge-Current-Badge-Id") badgeId: String,
        @Path("uuid") credentialUuid: String,
        @Body request: CredentialApproveRequest
    ): Single<SuccessResponse>

    @POST("organization_user_credentials/{uuid}/reject")
    fun reject(
        @Header("X-Virtual-Badge-Current-Badge-Id") badgeId: String,
        @Path("uuid") credentialUuid: String,
        @Body request: CredentialRejectRequest
    ): Single<SuccessResponse>
}
