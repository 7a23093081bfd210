/*
 * Gson request body for approving a credential; the secondary constructor wraps a nullable
 * expiration date under user_credential.
 */
package app.credential.api

import com.google.gson.annotations.SerializedName

data class CredentialApproveRequest(
    @SerializedName("user_credential") val credentialParams: CredentialParams
) {

    constructor(expirationDateString: String?) : this(CredentialParams(expirationDateString))

    data class CredentialParams(
        @SerializedName("expiration_date") val expirationDate: String?
    )
}
