/*
 * Records one filled-in form, mapped to JSON by Gson, with optional case file, time and location
 * details and a mutable list of answers. Every add method goes through getAnswerForQuestionId, so
 * each call finds or creates one Answer and overwrites a single field of it.
 */
package com.lanvinor.virtualbadge.data

import com.google.gson.annotations.SerializedName
import org.joda.time.DateTime

class FormSubmission (

    @SerializedName("id")
    val id: String,
    @SerializedName("form_id")
    val formId: String,
    @SerializedName("case_file_id")
    var caseFileId: String? = null,
    @SerializedName("case_file_name")
    var caseFileName: String?=null,
    @SerializedName("submitted_at")
    var submittedAt: DateTime? = null,
    val badgeId: String = "",
    @SerializedName("latitude")
    var latitude: Double? = null,
    @SerializedName("longitude")
    var longitude: Double? = null,
    @SerializedName("answers")
    val answers: MutableList<Answer> = ArrayList(),
    @SerializedName("assignment_id")
    val assignmentId: String?) {

    /**
     * Not a constructor parameter, so it starts false on each instance built by either
     * constructor.
     */
    var isSynced = false

    /**
     * Starts a submission with only ids: case file, time and location stay null, and answers
     * starts as a new empty list.
     */
    constructor(id: String, formId: String, badgeId: String, assignmentId: String?) : this(
        id, formId, null, null, null, badgeId, null, null, assignmentId = assignmentId
    )

    fun addImagesAnswer(questionId: String, imageIds: List<String>) {
        getAnswerForQuestionId(questionId).imageIds = imageIds
    }

    fun addOptionAnswer(questionId: String, optionId: String) {
        // Replaces any earlier selection with a one-item list.
        getAnswerForQuestionId(questionId).optionIds = listOf(optionId)
    }

    fun addOptionsAnswer(questionId: String, optionIds: List<String>) {
        getAnswerForQuestionId(questionId).optionIds = optionIds
    }

    fun addValueAnswer(questionId: String, value: String) {
        getAnswerForQuestionId(questionId).value = value
    }

    /**
     * Returns the first Answer whose questionId matches. If none matches, it appends a new Answer
     * with a null value and empty lists and returns that, so a duplicate later in the list is
     * never reached.
     */
    fun getAnswerForQuestionId(questionId: String): Answer {
        val matchingAnswers = answers.filter {
            it.questionId == questionId
        }

        for(match in matchingAnswers){
            return match
        }

        val answer = Answer(questionId)
        answers.add(answer)
        return answer
    }

    data class Answer(
        @SerializedName("question_id")
        val questionId: String,
        @SerializedName("value")
        var value: String? = null,
        @SerializedName("option_ids")
        var optionIds: List<String> = emptyList(),
        @SerializedName("image_ids")
        var imageIds: List<String> = emptyList()
    ) {
        companion object {
            const val YES = "Yes"
            const val NO = "No"
        }
    }
}
