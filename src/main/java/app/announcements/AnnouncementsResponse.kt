package app.announcements

import com.google.gson.annotations.SerializedName
import com.lanvinor.virtualbadge.data.Announcement

/** {"announcements": [...]} */
data class AnnouncementsResponse(@SerializedName("announcements") val announcements: List<Announcement>?)

/** {"announcement": {...}} */
data class AnnouncementResponse(@SerializedName("announcement") val announcement: Announcement?)
