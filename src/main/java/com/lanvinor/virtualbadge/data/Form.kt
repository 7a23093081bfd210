/*
 * Holds a form read from JSON: its id, name, the badge type ids it applies to and its questions.
 */
package com.lanvinor.virtualbadge.data

import com.google.gson.annotations.SerializedName

data class Form(
    @SerializedName("id")
    val id: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("badge_type_ids")
    val badgeTypeIds: List<String> = emptyList(),
    @SerializedName("questions")
    val questions: List<Question> = emptyList()
)
