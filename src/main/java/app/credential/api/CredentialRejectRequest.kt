/*
 * Gson body for rejecting a credential, with the reason nested under user_credential.
 */
package app.credential.api

import com.google.gson.annotations.SerializedName

/**
 * Sent as {"user_credential": {"reject_reason": "..."}}.
 */
data class CredentialRejectRequest(
    @SerializedName("user_credential") val credentialParams: CredentialParams
) {
    /**
     * Builds the nesting from the reason alone.
     */
    constructor(reason: String) : this(CredentialParams(reason))

    data class CredentialParams(
        @SerializedName("reject_reason") val reason: String
    )
}
