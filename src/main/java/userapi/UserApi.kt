package userapi

import m7.a_2
import m7.o_2
import q4.s_2

/**
 * Updates the current user's profile; the result comes wrapped in s_2.
 */
interface UserApi {
    @o_2("current_user")
    fun updateCurrentUser(@a_2 request: CurrentUserUpdateRequest): s_2<CurrentUser>
}
