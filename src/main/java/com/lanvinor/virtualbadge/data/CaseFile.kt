package com.lanvinor.virtualbadge.data

import com.google.gson.annotations.SerializedName
import org.joda.time.DateTime

// JSON Keys
data class CaseFile (
        @SerializedName("id") val id: String? = null,
        @SerializedName("name") val name: String? = null,
        @SerializedName("last_form_submitted_at") val lastFormSubmittedAt: DateTime? = null,
        @SerializedName("last_form_submitted_by") val lastFormSubmittedBy: String? = null,
        @SerializedName("latitude") val latitude: String? = null,
        @SerializedName("longitude") val longitude: String? = null
)
