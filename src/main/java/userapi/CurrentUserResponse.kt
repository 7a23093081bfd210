package userapi

import com.google.gson.annotations.SerializedName

/**
 * The answer to a profile update: {"user": {...}}, the user as the server now holds it.
 */
data class CurrentUserResponse(
    @SerializedName("user") val user: com.lanvinor.virtualbadge.data.CurrentUser
)
