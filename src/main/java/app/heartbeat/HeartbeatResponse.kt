/*
 * Gson-mapped heartbeat reply, where only the hash can be read outside the class.
 */
package app.heartbeat

import com.google.gson.annotations.SerializedName

data class HeartbeatResponse(
        @SerializedName("success") private val success: Boolean,
        @SerializedName("hash") val hash: String
)
