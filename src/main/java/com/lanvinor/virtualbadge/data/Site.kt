/*
 * Gson model of a site read from snake_case JSON keys. Every property has a default, so absent
 * fields leave ids and coordinates null, auto check-in false and confirmation required.
 */
package com.lanvinor.virtualbadge.data

import com.google.gson.annotations.SerializedName

data class Site(
        @SerializedName("id") val id: String? = null,
        @SerializedName("name") val name: String? = null,
        @SerializedName("auto_check_in") val autoCheckin: Boolean = false,
        @SerializedName("latitude") val latitude: Double? = null,
        @SerializedName("longitude") val longitude: Double? = null,
        @SerializedName("radius") val radius: Float? = null,
        @SerializedName("require_confirmation") val requireConfirmation: Boolean = true
)
