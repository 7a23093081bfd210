/*
 * Gson-mapped badge type with its display data, two feature flags and the credentials it lists.
 */
package com.lanvinor.virtualbadge.data.badgeapplication

import com.google.gson.annotations.SerializedName

/**
 * Defaults for auto_checkin and biometrics apply when the Kotlin constructor is called without
 * them.
 */
data class BadgeType(
    @SerializedName("id")
    val id: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("logo_url")
    val logoUrl: String,
    @SerializedName("price")
    val price: String,
    @SerializedName("auto_checkin")
    val auto_checkin: Boolean = false,
    @SerializedName("biometrics")
    val biometrics: Boolean = false,
    @SerializedName("credentials")
    val credentials: List<Credential>
)
