/*
 * Holds a user's id, authentication token and badge count, plus optional name and contact fields,
 * mapped from JSON keys.
 */
package com.lanvinor.virtualbadge.data

import com.google.gson.annotations.SerializedName

class CurrentUser(
        @SerializedName("id") val id: String,
        @SerializedName("token") val authenticationToken: String,
        @SerializedName("first_name") val firstName: String?,
        @SerializedName("last_name") val lastName: String?,
        @SerializedName("email") val email: String?,
        @SerializedName("phone") val phoneNumber: String?,
        @SerializedName("badge_count") val badgeCount: Int
) {
    /**
     * Joins the first and last name with a space, and a null part shows up as the text "null", for
     * example "Kim null".
     */
    val fullName: String
        get() = "$firstName $lastName"
}
