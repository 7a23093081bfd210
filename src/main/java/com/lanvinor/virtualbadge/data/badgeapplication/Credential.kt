/*
 * Gson-mapped credential requirement, with an optional nested record of the current user's own
 * entry for it. displayName() marks optional credentials, and TYPE_TEXT and TYPE_IMAGE are the
 * credential_type values the code defines.
 */
package com.lanvinor.virtualbadge.data.badgeapplication

import com.google.gson.annotations.SerializedName
import org.joda.time.DateTime

data class Credential(
    @SerializedName("id")
    val id: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("description")
    val description: String,
    @SerializedName("credential_type")
    val type: String,
    @SerializedName("expires")
    val expires: Boolean,
    @SerializedName("optional")
    val optional: Boolean,
    @SerializedName("user_credential")
    val currentUserCredential: CurrentUserCredential? = null
) {
    /**
     * Adds a suffix only when optional, e.g. "ID card" becomes "ID card (optional)".
     */
    fun displayName(): String = if (optional) {
        "$name (optional)"
    } else {
        name
    }

    companion object {
        /**
         * Values that the type property, read from credential_type, can hold.
         */
        const val TYPE_TEXT = "text"
        const val TYPE_IMAGE = "image"
    }

    /**
     * The user's stored entry for this credential; id is a var, so it can be reassigned after
     * parsing.
     */
    data class CurrentUserCredential(
        @SerializedName("id")
        var id: String,
        @SerializedName("expired")
        val expired: Boolean,
        @SerializedName("optional")
        val optional: Boolean,
        @SerializedName("expiration_date")
        val expirationDate: DateTime? = null
    ) {
        /**
         * Declared outside the constructor, so it is left out of equals, hashCode and copy, and
         * starts as null.
         */
        var originalId: String? = null
    }
}
