/*
 * Holds one announcement as Gson maps it from JSON keys such as "truncated_body" and "read_at".
 * Its read state comes from whether a read timestamp exists. A factory builds an unread instance
 * from push data, without the full body.
 */
package com.lanvinor.virtualbadge.data

import com.google.gson.annotations.SerializedName
import org.joda.time.DateTime

data class Announcement (
    @SerializedName("id")
    val id: String,

    @SerializedName("subject")
    val subject: String,

    @SerializedName("body")
    val body: String? = null,

    @SerializedName("truncated_body")
    val truncatedBody: String,

    @SerializedName("recipient_display")
    val recipient: String? = null,

    @SerializedName("sender_display")
    val sender: String? = null,

    @SerializedName("created_at")
    val createdAt: DateTime? = null,

    @SerializedName("read_at")
    val readAt: DateTime? = null,
){

    fun read(): Boolean {
        return readAt != null
    }

    companion object {
        fun fromPushData(id: String, subject: String, truncatedBody: String, recipient: String, sender: String, createdAt: DateTime): Announcement {
            // Body and readAt are passed as null, so read() returns false for instances built this
            // way.
            return Announcement(id, subject, null, truncatedBody, recipient, sender, createdAt, null)
        }
    }
}
