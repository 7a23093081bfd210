/*
 * One check-in record mapped from JSON keys; every field is optional and defaults to null, and the
 * birth and check-in times are typed as Joda DateTime.
 */
package com.lanvinor.virtualbadge.data

import com.google.gson.annotations.SerializedName
import org.joda.time.DateTime

data class Checkin (
        @SerializedName("id") val id: String? = null,
        @SerializedName("name") val name: String? = null,
        @SerializedName("birth_date") val birthDate: DateTime? = null,
        @SerializedName("phone") val phone: String? = null,
        @SerializedName("organization") val organization: String? = null,
        @SerializedName("title") val title: String? = null,
        @SerializedName("checked_in_at") val checkedInAt: DateTime? = null,
        @SerializedName("badge_id") val badgeId: String? = null,
        @SerializedName("badge_number") val badgeNumber: String? = null,
        @SerializedName("photo_url") val photoUrl: String? = null
) {
    /**
     * True only when both badgeId and badgeNumber are non-null and non-empty, so a badgeId paired
     * with an empty badgeNumber counts as no badge.
     */
    fun hasBadge(): Boolean {
        return !(badgeId.isNullOrEmpty() || badgeNumber.isNullOrEmpty())
    }
}
