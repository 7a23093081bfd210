package notifications

import push.PushService

/**
 * Subscribes this device to the signed-in user's push notifications, and ends that on sign-out.
 */
object NotificationSubscriptions {
    fun subscribe(userId: String) {
        PushService.register(userId)
    }

    fun unsubscribe(userId: String?) {
        PushService.unregister(userId)
    }
}
