/*
 * Request body for creating a user credential, serialized by Gson with the credential nested under
 * the "user_credential" key.
 */
package api

import com.google.gson.annotations.SerializedName

data class UserCredentialRequest(
    @SerializedName("user_credential")
    val userCredential: UserCredential) {

    /**
     * Flat constructor that builds the nested UserCredential, so callers need not create the inner
     * object themselves.
     */
    constructor(id: String, credentialId: String, text: String, attachmentIds: List<String>)
            : this(UserCredential(id, credentialId, text, attachmentIds))

    data class UserCredential(
        @SerializedName("id")
        val id: String,
        @SerializedName("credential_id")
        val credentialId: String,
        @SerializedName("text")
        val text: String,
        @SerializedName("attachment_ids")
        val attachmentIds: List<String>
    )
}
