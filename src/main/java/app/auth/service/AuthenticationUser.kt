package app.auth.service

import com.google.gson.annotations.SerializedName

/** The person who signs in or registers; sign-in sends only the e-mail or the phone number. */
data class AuthenticationUser(
    @SerializedName("first_name") val firstName: String?,
    @SerializedName("last_name") val lastName: String?,
    @SerializedName("email") val email: String?,
    @SerializedName("phone") val phone: String?
)
