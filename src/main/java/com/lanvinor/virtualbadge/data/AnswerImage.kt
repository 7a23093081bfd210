/*
 * Records one stored answer image file for a badge, with its sync flag.
 */
package com.lanvinor.virtualbadge.data

data class AnswerImage (
    val id: String,
    val imagePath: String,
    val badgeId: String,
    val isSynced: Boolean
)
