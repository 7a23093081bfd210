/*
 * Models a user's answer to a credential as text or as uploaded image ids and checks whether it is
 * acceptable. Both variants accept the answer when an entry already exists or the credential is
 * optional.
 */
package com.lanvinor.virtualbadge.data.badgeapplication

import java.io.Serializable

sealed class UserCredential : Serializable {
    abstract val id: String
    abstract val credentialId: String
    abstract val exists: Boolean
    abstract val optional: Boolean

    abstract fun valid(): Boolean

    class TextUserCredential(
        override val id: String,
        override val credentialId: String,
        override val exists: Boolean,
        override val optional: Boolean,
        val text: String?
    ): UserCredential() {
        override fun valid(): Boolean {
            // Blank text counts as missing: "  " with exists and optional both false gives false.
            return (exists || (!text.isNullOrBlank()) || optional)
        }
    }

    class ImageUserCredential(
        override val id: String,
        override val credentialId: String,
        override val exists: Boolean,
        override val optional: Boolean,
        val imageIds: List<String>
    ): UserCredential() {
        override fun valid(): Boolean {
            // One image id is enough; an empty list passes only when exists or optional is true.
            return (exists || imageIds.isNotEmpty() || optional)
        }
    }
}
