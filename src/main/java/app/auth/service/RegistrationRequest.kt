package app.auth.service

import com.google.gson.annotations.SerializedName

/** Registers a new user and asks for a code, sent by "text" (SMS) or "email". */
data class RegistrationRequest(
    @SerializedName("user") val user: AuthenticationUser,
    @SerializedName("type") val type: String
)
