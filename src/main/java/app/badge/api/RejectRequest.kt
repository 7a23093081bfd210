package app.badge.api

import com.google.gson.annotations.SerializedName

/** Why a badge is rejected: {"reject_reason": "..."}. */
data class RejectRequest(@SerializedName("reject_reason") val reason: String)
