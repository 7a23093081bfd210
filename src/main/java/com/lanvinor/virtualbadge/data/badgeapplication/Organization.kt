/*
 * Gson-mapped organization with its logo, a credentials-feature flag and the badge types it
 * offers.
 */
package com.lanvinor.virtualbadge.data.badgeapplication

import com.google.gson.annotations.SerializedName

/**
 * badgeTypes is an empty list only when the Kotlin constructor is called without it.
 */
data class Organization(
    @SerializedName("id")
    val id: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("logo_url")
    val logoUrl: String,
    @SerializedName("credentials_feature")
    val hasCredentialsFeature: Boolean,
    @SerializedName("badge_types")
    val badgeTypes: List<BadgeType> = listOf()
)
