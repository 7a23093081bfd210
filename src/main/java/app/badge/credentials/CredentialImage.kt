/*
 * Pairs a credential id with the fresh UUID given to its picked image.
 */
package app.badge.credentials

import java.io.Serializable

data class CredentialImage(
        val credentialId: String,
        val imageUuid: String
) : Serializable
