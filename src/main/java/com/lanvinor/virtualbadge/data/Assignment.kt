/*
 * Describes one form assigned for a case file, mapped from JSON by Gson, with an optional
 * location, badge links, due time, notes and earlier submissions. Completion is tracked in the
 * mutable completedAt field, which has no JSON name, and isCompleted is derived from it.
 */
package com.lanvinor.virtualbadge.data

import com.google.gson.annotations.SerializedName
import org.joda.time.DateTime

data class Assignment (
        @SerializedName("id")
        val id: String,

        @SerializedName("case_file_id")
        val caseFileId: String,

        @SerializedName("case_file_name")
        val caseFileName: String,

        @SerializedName("case_file_latitude")
        val caseFileLatitude: Double? = null,

        @SerializedName("case_file_longitude")
        val caseFileLongitude: Double? = null,

        @SerializedName("form_id")
        val formId: String,

        @SerializedName("form_name")
        val formName: String,

        @SerializedName("badge_id")
        val badgeId: String? = null,

        @SerializedName("badge_type_id")
        val badgeTypeId: String? = null,

        @SerializedName("created_at")
        val createdAt: DateTime,

        @SerializedName("due_at")
        val dueAt: DateTime? = null,

        @SerializedName("notes")
        val notes: String = "",

        @SerializedName("form_submissions")
        val formSubmissions: List<CompletedFormSubmission> = emptyList(),

        var completedAt: DateTime? = null
)
{
    /**
     * Computed on every read, so a later change to completedAt shows up at once, and null means
     * not completed.
     */
    val isCompleted: Boolean
        get() {
            return completedAt != null
        }
}
