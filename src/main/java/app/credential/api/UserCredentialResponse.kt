/*
 * Gson shape of the credential fetch response: a success flag and the credential itself.
 */
package app.credential.api

import com.lanvinor.virtualbadge.data.Badge
import com.google.gson.annotations.SerializedName

data class UserCredentialResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("user_credential") val userCredential: Badge.UserCredential
)
