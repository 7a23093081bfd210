package app.network

import com.lanvinor.virtualbadge.BuildConfig
import com.lanvinor.virtualbadge.data.Announcement

/** Where the server keeps an announcement's image (loaded with the user's token). */
fun Announcement.imageUrl(): String = "${BuildConfig.SERVER_URL}announcements/$id/image"
