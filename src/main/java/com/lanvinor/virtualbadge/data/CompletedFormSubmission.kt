/*
 * Models a submitted form mapped from JSON keys: the form, submitter and submission time are
 * required. The case file link and its coordinates, typed as Double here, may be null. The answers
 * are a nested list, each tied to a question by id.
 */
package com.lanvinor.virtualbadge.data

import com.google.gson.annotations.SerializedName
import org.joda.time.DateTime

data class CompletedFormSubmission (
        @SerializedName("id") val id: String,
        @SerializedName("form_id") val formId: String,
        @SerializedName("form_name") val formName: String,
        @SerializedName("case_file_id") val caseFileId: String?,
        @SerializedName("case_file_name") val caseFileName: String?,
        @SerializedName("case_file_latitude") val caseFileLatitude: Double?,
        @SerializedName("case_file_longitude") val caseFileLongitude: Double?,
        @SerializedName("submitted_by") val submittedBy: String,
        @SerializedName("submitted_at") val submittedAt: DateTime,
        @SerializedName("answers") val answers: List<CompletedAnswer> = listOf()
) {

    /**
     * One answer per questionId. Options arrive as a single string and images as a list of URLs;
     * when built in Kotlin without them, these default to an empty string and an empty list
     * instead of null.
     */
    data class CompletedAnswer (
            @SerializedName("question_id") val questionId: String,
            @SerializedName("value") val value: String? = null,
            @SerializedName("options_string") val options: String = "",
            @SerializedName("image_urls") val imageUrls: List<String> = listOf()
    )
}
