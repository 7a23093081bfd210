package app.api

import com.google.gson.annotations.SerializedName
import com.lanvinor.virtualbadge.data.Badge

/** One badge: {"badge": {...}}. */
data class BadgeResponse(@SerializedName("badge") val badge: Badge?)
