package app.auth.service

import com.google.gson.annotations.SerializedName

/** The answer to a sign-in or registration: the request the code belongs to, and whether the EULA must be accepted. */
data class AuthenticationResponse(
    @SerializedName("request_id") val requestId: String,
    @SerializedName("eula_required") val eulaRequired: Boolean
)
