/*
 * Describes one form question as read from JSON. Each time type is read, it turns the raw
 * question_type string into the Type enum, and any string it does not recognise becomes UNKNOWN.
 */
package com.lanvinor.virtualbadge.data

import com.google.gson.annotations.SerializedName

data class Question(
    @SerializedName("id")
    val id: String? = null,
    @SerializedName("text")
    val text: String? = null,
    @SerializedName("question_type")
    val questionType: String? = null,
    @SerializedName("required")
    val isRequired: Boolean = false,
    @SerializedName("save_last_value")
    val saveLastValue: Boolean = false,
    @SerializedName("options")
    val options: List<Option> = emptyList()
) {
    enum class Type {
        TEXT, YES_NO, SELECT, MULTI_SELECT, BARCODE, SIGNATURE, IMAGE, UNKNOWN
    }

    /**
     * Matching is exact and case-sensitive: "yes/no" gives YES_NO, but "Yes/No" or a null
     * questionType gives UNKNOWN. Nothing is cached, so every read evaluates the string again.
     */
    val type: Type
        get() = when (questionType) {
            QUESTION_TYPE_TEXT -> Type.TEXT
            QUESTION_TYPE_YES_NO -> Type.YES_NO
            QUESTION_TYPE_SELECT -> Type.SELECT
            QUESTION_TYPE_MULTI_SELECT -> Type.MULTI_SELECT
            QUESTION_TYPE_BARCODE -> Type.BARCODE
            QUESTION_TYPE_SIGNATURE -> Type.SIGNATURE
            QUESTION_TYPE_IMAGE -> Type.IMAGE
            else -> Type.UNKNOWN
        }

    /**
     * These are the exact wire strings that type compares against. They are private, so other code
     * only sees Type.
     */
    companion object {
        private const val QUESTION_TYPE_TEXT = "text"
        private const val QUESTION_TYPE_YES_NO = "yes/no"
        private const val QUESTION_TYPE_SELECT = "select"
        private const val QUESTION_TYPE_MULTI_SELECT = "multi_select"
        private const val QUESTION_TYPE_BARCODE = "barcode"
        private const val QUESTION_TYPE_SIGNATURE = "signature"
        private const val QUESTION_TYPE_IMAGE = "image"
    }
}
