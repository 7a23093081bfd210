package app.auth.service

import com.google.gson.annotations.SerializedName

/** Asks for a sign-in code, sent by "text" (SMS) or "email". */
data class SignInRequest(
    @SerializedName("user") val user: AuthenticationUser,
    @SerializedName("type") val type: String
)
