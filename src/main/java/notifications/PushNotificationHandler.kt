/*
 * Turns incoming push intents into system notifications and, for some kinds, into local data
 * updates. onIntent reads the alert, message and data extras, parses data as a flat JSON object of
 * strings, and routes on its notification_type to one handler per kind. Without data it posts a
 * plain notification. Each handler builds on getBaseBuilder, sets a channel and attaches a
 * one-shot PendingIntent for the screen to open. The constructor creates the channels that API 26+
 * needs before posting, and the badge status and announcement handlers also write to repositories
 * through asynchronous Rx calls.
 */
package notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import app.announcements.AnnouncementApi
import app.badge.support.ErrorLogger
import app.badge.support.GsonProvider
import app.device.IntentListener
import app.network.ApiClient
import com.lanvinor.virtualbadge.R
import com.lanvinor.virtualbadge.data.Announcement
import com.lanvinor.virtualbadge.data.Badge
import com.lanvinor.virtualbadge.data.SharedPrefsSessionManager
import com.lanvinor.virtualbadge.data.repositories.AnnouncementRepository
import com.lanvinor.virtualbadge.data.repositories.BadgeRepository
import com.lanvinor.virtualbadge.ui.announcements.list.AnnouncementsListActivity
import com.lanvinor.virtualbadge.ui.badgeapplication.BadgeApplicationActivity
import com.lanvinor.virtualbadge.ui.badgeapproval.BadgeApprovalActivity
import com.lanvinor.virtualbadge.ui.home.HomeActivity
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.disposables.CompositeDisposable
import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat
import java.lang.reflect.Type

class PushNotificationHandler(context: Context) : IntentListener {

    /**
     * Keeps only the application context, so the long-lived handler does not hold on to an
     * Activity passed in.
     */
    private val context: Context = context.applicationContext

    /**
     * Holds the badge lookup subscription started in handleBadgeStatus.
     */
    private val disposables = CompositeDisposable()

    /**
     * FLAG_IMMUTABLE is added only from API level M; older levels get FLAG_ONE_SHOT alone.
     */
    private val pendingIntentFlags: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
    } else {
        PendingIntent.FLAG_ONE_SHOT
    }

    private val notificationManager: NotificationManager =
        this.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private val gson: Gson = GsonProvider.gson
    /**
     * Captures the generic Map<String, String> type, which erasure would otherwise lose, so Gson
     * builds a string-to-string map from the data extra.
     */
    private val mapType: Type = object : TypeToken<Map<String, String>>() {}.type

    /**
     * Notification channels exist only from API 26 (O), and there a notification posted to a
     * channel that was never created is not shown. Re-creating an existing channel only updates
     * its name and description, so building several handlers does not duplicate channels.
     */
    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel(
                Channels.BADGE_CHANNEL_ID,
                context.getString(R.string.notification_channel_name_badge),
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = context.getString(R.string.notification_channel_description_badge)
                notificationManager.createNotificationChannel(this)
            }

            NotificationChannel(
                Channels.ANNOUNCEMENT_CHANNEL_ID,
                "Announcements",
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = "Announcements"
                notificationManager.createNotificationChannel(this)
            }
        }
    }

    /**
     * Each extra may be absent; alert and message become the notification title and text as they
     * are, null included.
     */
    override fun onIntent(intent: Intent) {
        val alert: String? = intent.extras?.getString("alert")
        val message: String? = intent.extras?.getString("message")
        val data: String? = intent.extras?.getString("data")

        // An absent data extra and an empty one are handled alike: there is no map, and the
        // plain-notification branch below runs.
        val dataMap: Map<String, String>? = if (!data.isNullOrEmpty()) {
            gson.fromJson<Map<String, String>>(data, mapType)!!
        } else {
            null
        }

        if (dataMap != null) {
            val notificationType: String? = dataMap[Keys.NOTIFICATION_TYPE]

            // A data payload without notification_type is logged and dropped, and nothing is
            // shown.
            if (notificationType == null) {
                ErrorLogger.logWarning("notification_type was null")
                return
            }

            when (notificationType) {
                NotificationTypes.BADGE_STATUS -> {
                    handleBadgeStatus(alert, message, dataMap)
                }
                NotificationTypes.BADGE_EXPIRED -> {
                    handleBadgeExpired(alert, message)
                }
                NotificationTypes.ANNOUNCEMENT -> {
                    handleAnnouncement(dataMap)
                }
                NotificationTypes.NEW_PENDING_BADGE -> {
                    handleNewPendingBadge(alert, message, dataMap)
                }
                NotificationTypes.ASSIGNMENT -> {
                    handleAssignment(alert, message, dataMap)
                }
                else -> {
                    ErrorLogger.logWarning("Received unknown notification_type: $notificationType")
                }
            }
        } else {
            // No data payload: show a plain notification
            getBaseBuilder(alert, message)
                .build()
                .also {
                    // The fixed ID 0 makes each plain notification replace the previous plain one.
                    notificationManager.notify(0, it)
                }
        }
    }

    /**
     * Shared base for every notification: small icon, cancel on tap, and high priority, which only
     * pre-O devices use because channel importance governs from O on. It defaults to the badge
     * channel, and the handlers override that with setChannelId.
     */
    private fun getBaseBuilder(title: String?, text: String?): NotificationCompat.Builder {
        return NotificationCompat.Builder(context, Channels.BADGE_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentTitle(title)
            .setContentText(text)
    }

    /**
     * Adds the tap action, which getBaseBuilder alone lacks.
     */
    private fun getBuilderWithIntent(
        title: String?,
        text: String?,
        pendingIntent: PendingIntent,
    ): NotificationCompat.Builder {
        return getBaseBuilder(title, text)
            .setContentIntent(pendingIntent)
    }

    /**
     * Acts only when all six announcement fields are present; if any one is missing, the whole map
     * is logged as a warning and nothing is shown.
     */
    private fun handleAnnouncement(dataMap: Map<String, String>) {
        val id: String? = dataMap[Keys.ANNOUNCEMENT_ID]
        val subject: String? = dataMap[Keys.ANNOUNCEMENT_SUBJECT]
        val truncatedBody: String? = dataMap[Keys.ANNOUNCEMENT_TRUNCATED_BODY]
        val recipientDisplay: String? = dataMap[Keys.ANNOUNCEMENT_RECIPIENT_DISPLAY]
        val senderDisplay: String? = dataMap[Keys.ANNOUNCEMENT_SENDER_DISPLAY]
        val createdAt: String? = dataMap[Keys.ANNOUNCEMENT_CREATED_AT]

        if (id != null &&
            subject != null &&
            truncatedBody != null &&
            recipientDisplay != null &&
            senderDisplay != null &&
            createdAt != null
        ) {

            // Joda's ISO parser throws IllegalArgumentException for text that is not ISO 8601, and
            // nothing here catches it.
            val dateTime = ISODateTimeFormat.dateTimeParser().parseDateTime(createdAt)

            val announcement = Announcement.fromPushData(
                id = id,
                subject = subject,
                truncatedBody = truncatedBody,
                recipient = recipientDisplay,
                sender = senderDisplay,
                createdAt = dateTime,
            )

            // The truncated announcement is stored first, and the request below may later replace
            // it with the full one.
            val announcementRepository = AnnouncementRepository.getInstance(context)
            announcementRepository.saveAnnouncement(announcement)

            val intent = AnnouncementsListActivity.createIntentWithId(context, announcement.id)
            val pendingIntent =
                PendingIntent.getActivity(context, 403, intent, pendingIntentFlags)

            val bigTextStyle = NotificationCompat.BigTextStyle()
                .setBigContentTitle(announcement.subject)
                .bigText(announcement.truncatedBody)

            val notificationBuilder = getBuilderWithIntent(
                title = announcement.subject,
                text = announcement.truncatedBody,
                pendingIntent = pendingIntent
            )
                .setChannelId(Channels.ANNOUNCEMENT_CHANNEL_ID)
                .setStyle(bigTextStyle)

            // Using the hash of the announcement ID as the notification ID makes a repeated push
            // for the same announcement replace its notification rather than add a second one.
            notificationManager.notify(announcement.id.hashCode(), notificationBuilder.build())

            // Fetch the full announcement and store it when the request succeeds
            val authenticationToken = SharedPrefsSessionManager(context).authenticationToken
            // Requires a stored session token, since the !! throws NullPointerException when none
            // is saved. Errors are only printed, and on a failed or empty response the truncated
            // copy stays in place.
            ApiClient.getClient(authenticationToken!!)
                .create(AnnouncementApi::class.java)
                .getAnnouncement(announcement.id)
                .subscribeBy(
                    onError = { t -> t.printStackTrace() },
                    onSuccess = { response ->
                        val fetchedAnnouncement = response.body()?.announcement
                        if (response.isSuccessful && fetchedAnnouncement != null) {
                            announcementRepository.saveAnnouncement(fetchedAnnouncement)
                        }
                    }
                )
        } else {
            ErrorLogger.logWarning("Received invalid 'Announcement' push data: $dataMap")
        }
    }

    /**
     * Either ID may be missing from the map; it is then passed on as a null extra and appears as
     * "null" in the action.
     */
    private fun handleNewPendingBadge(
        alert: String?,
        message: String?,
        dataMap: Map<String, String>,
    ) {
        val newPendingBadgeId = dataMap[Keys.NEW_PENDING_BADGE_ID]
        val myBadgeId = dataMap[Keys.CURRENT_BADGE_ID]

        val intent = Intent(context, BadgeApprovalActivity::class.java).apply {
            // PendingIntent matching compares action, component and request code but not extras,
            // so the IDs are folded into the action. For example, IDs 7 and 3 give
            // "new_pending_badge_7_3", which stops one badge's intent from being reused for
            // another.
            action = "new_pending_badge_${newPendingBadgeId}_$myBadgeId"
            putExtra(Extras.NEW_PENDING_BADGE_ID, newPendingBadgeId)
            putExtra(Extras.MY_BADGE_ID, myBadgeId)
        }

        val pendingIntent = PendingIntent.getActivity(context, 400, intent, pendingIntentFlags)

        getBuilderWithIntent(alert, message, pendingIntent)
            .setChannelId(Channels.BADGE_CHANNEL_ID)
            .also {
                notificationManager.notify(getNotificationId(), it.build())
            }
    }

    /**
     * The data map is not read, so every assignment push opens the home screen.
     */
    private fun handleAssignment(alert: String?, message: String?, dataMap: Map<String, String>) {
        val intent = Intent(context, HomeActivity::class.java).apply {
            // SINGLE_TOP reuses HomeActivity when it is already on top instead of starting another
            // copy.
            this.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        val pendingIntent = PendingIntent.getActivity(context, 401, intent, pendingIntentFlags)

        getBuilderWithIntent(alert, message, pendingIntent)
            .setChannelId(Channels.BADGE_CHANNEL_ID)
            .also { builder ->
                notificationManager.notify(getNotificationId(), builder.build())
            }
    }

    /**
     * Ignores any data, so every expiry push opens the screen built by
     * BadgeApplicationActivity.createIntent.
     */
    private fun handleBadgeExpired(alert: String?, message: String?) {
        val intent = BadgeApplicationActivity.createIntent(context, true)
        val pendingIntent = PendingIntent.getActivity(context, 402, intent, pendingIntentFlags)

        getBuilderWithIntent(alert, message, pendingIntent)
            .setChannelId(Channels.BADGE_CHANNEL_ID)
            .also { builder ->
                notificationManager.notify(getNotificationId(), builder.build())
            }
    }

    private fun handleBadgeStatus(alert: String?, message: String?, dataMap: Map<String, String>) {
        // Without current_badge_id, neither the local update nor the notification happens.
        val currentBadgeId = dataMap[Keys.CURRENT_BADGE_ID] ?: return
        // The lookup below takes only the first value the repository emits. If the repository
        // completes without one, toSingle signals NoSuchElementException and onError reports it.
        // Status takes the pushed value as it is, while expiresAt and rejectReason keep their
        // stored values unless the push carries them.
        val badgeStatus = dataMap[Keys.NEW_BADGE_STATUS]
        val expiresAt = dataMap[Keys.NEW_BADGE_EXPIRES_AT]
        val rejectionReason = dataMap[Keys.NEW_BADGE_REJECTION_REASON]

        // Update Badge in local db
        BadgeRepository.getInstance(context)
            .getBadge(currentBadgeId)
            .firstElement()
            .toSingle()
            .doOnSubscribe { disposables += it }
            .subscribeBy(
                onError = { error: Throwable ->
                    val errorMessage = "Error saving badge in onBadgeStatusMessageReceived"
                    ErrorLogger.reportException(error, "warning", errorMessage)
                },
                onSuccess = { badge ->
                    var updatedBadge: Badge = badge.copy(status = badgeStatus)

                    updatedBadge = if (expiresAt != null) {
                        // Joda's DateTime(Object) constructor parses the string as ISO 8601.
                        updatedBadge.copy(expiresAt = DateTime(expiresAt))
                    } else {
                        updatedBadge
                    }

                    updatedBadge = if (rejectionReason != null) {
                        updatedBadge.copy(rejectReason = rejectionReason)
                    } else {
                        updatedBadge
                    }

                    BadgeRepository.getInstance(context).saveBadge(updatedBadge)

                    // Notify listeners that the badge was updated
                    val broadcast = Intent("badge_status_notification")
                    broadcast.putExtra(Extras.BADGE_ID, updatedBadge.id)
                    context.sendBroadcast(broadcast)
                }
            )

        // The update above runs asynchronously, so this notification is posted without waiting for
        // that update to finish or succeed.
        val intent = Intent(context, HomeActivity::class.java).apply {
            // As with the pending-badge action, putting the badge ID in the action keeps pending
            // intents for different badges apart, because extras do not count when intents are
            // matched.
            action = "open_badge_$currentBadgeId"
            putExtra(Extras.BADGE_ID, currentBadgeId)
            this.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        // Shares request code 401 with handleAssignment, and the action set above keeps the two
        // intents from matching.
        val pendingIntent = PendingIntent.getActivity(context, 401, intent, pendingIntentFlags)

        getBuilderWithIntent(alert, message, pendingIntent)
            .setChannelId(Channels.BADGE_CHANNEL_ID)
            .also { builder ->
                notificationManager.notify(getNotificationId(), builder.build())
            }
    }

    /**
     * Values matched against the notification_type entry in onIntent; any other value is logged
     * and ignored.
     */
    object NotificationTypes {
        const val BADGE_STATUS: String = "BadgeStatus"
        const val BADGE_EXPIRED: String = "BadgeExpired"
        const val ASSIGNMENT: String = "Assignment"
        const val ANNOUNCEMENT: String = "Announcement"
        const val NEW_PENDING_BADGE: String = "NewPendingBadge"
    }

    /**
     * Channel IDs registered in init; a device that already has a channel keeps it under the old
     * ID, so changing an ID creates a separate channel.
     */
    object Channels {
        const val BADGE_CHANNEL_ID: String = "com.lanvinor.virtualbadge.BADGE_CHANNEL"
        const val ANNOUNCEMENT_CHANNEL_ID: String =
            "com.lanvinor.virtualbadge.ANNOUNCEMENT_CHANNEL"
    }

    /**
     * Extra names put on the intents built here, for the opened activities to read.
     */
    object Extras {
        const val NEW_PENDING_BADGE_ID: String =
            "com.lanvinor.virtualbadge.extras.badge_approval.new_pending_badge_id"

        const val MY_BADGE_ID: String =
            "com.lanvinor.virtualbadge.extras.badge_approval.my_badge_id"

        const val BADGE_ID: String = "com.lanvinor.virtualbadge.extras.badge_id"
    }

    /**
     * Entry names read from the parsed data map.
     */
    object Keys {
        const val NOTIFICATION_TYPE: String = "notification_type"

        const val NEW_PENDING_BADGE_ID: String = "new_pending_badge_id"

        const val CURRENT_BADGE_ID: String = "current_badge_id"

        const val NEW_BADGE_STATUS: String = "status"

        const val NEW_BADGE_EXPIRES_AT: String = "expires_at"

        const val NEW_BADGE_REJECTION_REASON: String = "reject_reason"

        const val ANNOUNCEMENT_ID: String = "id"

        const val ANNOUNCEMENT_SUBJECT: String = "subject"

        const val ANNOUNCEMENT_TRUNCATED_BODY: String = "truncated_body"

        const val ANNOUNCEMENT_RECIPIENT_DISPLAY: String = "recipient_display"

        const val ANNOUNCEMENT_SENDER_DISPLAY: String = "sender_display"

        const val ANNOUNCEMENT_CREATED_AT: String = "created_at"
    }

    companion object {
        /**
         * millisOfDay runs from 0 to 86,399,999 and restarts at midnight; for example,
         * 01:00:00.000 gives 3,600,000. Two notifications posted in the same millisecond, or at
         * the same time of day on a later day while the earlier one is still shown, share an ID,
         * and the later one replaces the earlier.
         */
        private fun getNotificationId(): Int = DateTime.now().millisOfDay
    }
}
