/*
 * Pairs a question id with a stored text value; both are nullable and mutable.
 */
package com.lanvinor.virtualbadge.data

import com.google.gson.annotations.SerializedName

data class SavedAnswer(
    @SerializedName("question_id")
    var questionId: String? = null,
    @SerializedName("value")
    var value: String? = null
)
