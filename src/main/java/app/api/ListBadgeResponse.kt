/*
 * Gson body of the badge list calls: {"badges": [...]}.
 */
package app.api

import com.google.gson.annotations.SerializedName
import com.lanvinor.virtualbadge.data.Badge

data class ListBadgeResponse(@SerializedName("badges") val badges: List<Badge>)
