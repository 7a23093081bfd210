/*
 * Holds one selectable choice of a question; both fields may be absent.
 */
package com.lanvinor.virtualbadge.data

import com.google.gson.annotations.SerializedName

data class Option(
    @SerializedName("id")
    val id: String? = null,
    @SerializedName("value")
    val value: String? = null
)
