/*
 * Models a badge and its credential requirements as received in JSON, with Gson mapping each field
 * through its SerializedName key and Joda DateTime holding timestamps. The status getters compare
 * the raw status string against the companion constants, and isApproved also consults isExpired,
 * so approval depends on both the server status and the current time. Each Credential may carry a
 * UserCredential, which in turn lists attachments whose image flags decide which ids getImageIds
 * returns.
 */
package com.lanvinor.virtualbadge.data

import com.google.gson.annotations.SerializedName
import org.joda.time.DateTime

data class Badge (
        @SerializedName("id")
        val id: String,

        @SerializedName("badge_type_id")
        val badgeTypeId: String,

        @SerializedName("number")
        val number: String,

        @SerializedName("expires_at")
        val expiresAt: DateTime? = null,

        @SerializedName("proxy")
        val proxy: Boolean = false,

        @SerializedName("status")
        val status: String?,

        @SerializedName("reject_reason")
        val rejectReason: String? = null,

        @SerializedName("organization_name")
        val organizationName: String,

        @SerializedName("organization_logo")
        val organizationLogoUrl: String,

        @SerializedName("badge_type_name")
        val badgeTypeName: String,

        @SerializedName("badge_type_logo")
        val badgeTypeLogoUrl: String,

        @SerializedName("badge_type_price")
        val badgeTypePrice: String? = null,

        @SerializedName("biometrics")
        val biometrics: Boolean = false,

        @SerializedName("photo_url")
        val photoUrl: String,

        @SerializedName("qrcode_url")
        val qrcodeUrl: String,

        @SerializedName("approval_permission")
        val approvalPermission: Boolean,

        @SerializedName("scanner_permission")
        val scannerPermission: Boolean,

        @SerializedName("self_checkin_permission")
        val selfCheckinPermission: Boolean,

        @SerializedName("assignments_feature")
        val assignmentsFeature: Boolean,

        @SerializedName("credentials_feature")
        val credentialsFeature: Boolean,

        @SerializedName("first_name")
        val userFirstName: String? = null,

        @SerializedName("last_name")
        val userLastName: String? = null,

        @SerializedName("email")
        val userEmail: String? = null,

        @SerializedName("phone")
        val userPhone: String? = null,

        @SerializedName("created_at")
        val createdAt: DateTime? = null,

        @SerializedName("credentials")
        val credentials: List<Credential>,

        @SerializedName("auto_checkin")
        val autoCheckin: Boolean = false
) {

    // Joins the first and last names with a single space, so "Ann" and "Lee" give "Ann Lee".
    val userName: String
        get() = "$userFirstName $userLastName"

    // True once the credentials list holds at least one entry.
    fun hasCredentials(): Boolean {
        return credentials.isNotEmpty()
    }

    // Each status getter puts the constant on the left of ==, so a null status simply yields false
    // for every one of them.
    val isPending: Boolean
        get() {
        return STATUS_PENDING == status
    }

    // Unlike the other status checks, this one also requires the badge to be unexpired, so a badge
    // whose status is "approved" but whose expiresAt has passed reports false here.
    val isApproved: Boolean
        get() {
        return STATUS_APPROVED == status && !isExpired
    }

    val isRejected: Boolean
        get() {
        return STATUS_REJECTED == status
    }

    val isDeactivated: Boolean
        get() {
        return STATUS_DEACTIVATED == status
    }

    val isPaymentRequired: Boolean
        get() {
        return STATUS_PAYMENT_REQUIRED == status
    }

    // A badge without an expiry date never counts as expired
    val isExpired: Boolean
        get() {
        // isBeforeNow compares against the current system clock, so this value can change between
        // calls on the same instance.
        return expiresAt?.isBeforeNow ?: false
    }

    data class Credential(
            @SerializedName("id")
            val id: String,

            @SerializedName("name")
            val name: String,

            @SerializedName("expires")
            val expires: Boolean,

            @SerializedName("optional")
            val optional: Boolean,

            @SerializedName("credential_type")
            val credentialType: String,

            @SerializedName("description")
            val description: String,

            @SerializedName("user_credential")
            var userCredential: UserCredential? = null
    ) {
        /**
         * Declared in the body rather than the constructor, so it is left out of the generated
         * equals, hashCode, toString and copy.
         */
        var editing: Boolean = false

        /**
         * For example, name "Passport" with optional true gives "Passport (optional)"; otherwise
         * the name is returned unchanged.
         */
        fun displayName(): String {
            return if (optional) "$name (optional)" else name
        }

        /**
         * The match is exact and case-sensitive, so a credentialType other than "image" or "text"
         * makes both image() and text() false.
         */
        fun image(): Boolean {
            return this.credentialType == "image"
        }

        fun text(): Boolean {
            return this.credentialType == "text"
        }
    }

    data class UserCredential(
            @SerializedName("id")
            val id: String,

            @SerializedName("text")
            val text: String,

            @SerializedName("expiration_date")
            val expirationDate: DateTime?,

            @SerializedName("expired")
            val expired: Boolean,

            @SerializedName("expires")
            val expires: Boolean,

            @SerializedName("rejected")
            var rejected: Boolean,

            @SerializedName("approved")
            var approved: Boolean,

            @SerializedName("reject_reason")
            val rejectReason: String = "",

            @SerializedName("user_credential_attachments")
            val userCredentialAttachments: List<UserCredentialAttachment>
    ) {
        /**
         * Keeps the ids of attachments flagged as images, in their original order, and drops the
         * rest; with no attachments the result is an empty list.
         */
        fun getImageIds(): List<String> {
            if (userCredentialAttachments.isNotEmpty()) {
                return userCredentialAttachments
                        .filter { it.image }
                        .map { it.id }
            } else {
                return listOf()
            }
        }
    }

    data class UserCredentialAttachment(
            @SerializedName("id")
            val id: String,

            @SerializedName("image")
            val image: Boolean
    )

    // These strings are the only status values the getters recognise; any other status makes all
    // five status getters false.
    companion object {
        const val STATUS_PENDING = "pending"
        const val STATUS_APPROVED = "approved"
        const val STATUS_REJECTED = "rejected"
        const val STATUS_DEACTIVATED = "deactivated"
        const val STATUS_PAYMENT_REQUIRED = "payment_required"
    }
}
