/*
 * Request body for a current-user profile update, which Gson serializes as a user object holding
 * first_name, last_name, email and phone. The secondary constructor builds that nested object from
 * four plain strings.
 */
package userapi

import com.google.gson.annotations.SerializedName

data class CurrentUserUpdateRequest(
    @SerializedName("user") val userParams: UserParams
) {
    constructor(firstName: String, lastName: String, email: String, phone: String) : this(
        UserParams(
            firstName = firstName,
            lastName = lastName,
            email = email,
            phone = phone
        )
    )

    data class UserParams(
        @SerializedName("first_name") val firstName: String,
        @SerializedName("last_name") val lastName: String,
        @SerializedName("email") val email: String,
        @SerializedName("phone") val phone: String
    )
}
