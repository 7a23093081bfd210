package userapi

import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Updates the current user's profile; the result comes wrapped in a Single.
 */
interface UserApi {
    @POST("current_user")
    fun updateCurrentUser(@Body request: CurrentUserUpdateRequest): Single<CurrentUserResponse>
}
