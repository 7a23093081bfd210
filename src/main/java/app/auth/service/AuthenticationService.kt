package app.auth.service

import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import userapi.CurrentUserResponse

/** Passwordless sign-in: request a code (sign in or register), then verify it for the user and token. */
interface AuthenticationService {
    @POST("auth/sign_in")
    fun signIn(@Body request: SignInRequest): Observable<AuthenticationResponse>

    @POST("auth/register")
    fun register(@Body request: RegistrationRequest): Observable<AuthenticationResponse>

    @FormUrlEncoded
    @POST("auth/verify")
    fun verify(@Field("request_id") requestId: String, @Field("code") code: String): Observable<CurrentUserResponse>
}
