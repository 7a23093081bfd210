/*
 * Models a bootstrap response as a success flag, a hash and a payload that groups the badge with
 * its forms, assignments, sites and self check-ins, all mapped from JSON by Gson.
 */
package com.lanvinor.virtualbadge.data

import com.google.gson.annotations.SerializedName

data class Bootstrap (
    @SerializedName("success") val success : Boolean = false,
    @SerializedName("hash") val hash : String,
    @SerializedName("data") val data : Data
) {
    data class Data (
        @SerializedName("badge") val badge : Badge,
        @SerializedName("forms") val forms : List<Form>,
        @SerializedName("assignments") val assignments : List<Assignment>,
        @SerializedName("sites") val sites : List<Site>,
        @SerializedName("self_checkins") val selfCheckins : List<SelfCheckin>
    )
}
