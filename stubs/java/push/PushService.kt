/*
 * Stand-in for the push provider's SDK, which no registry serves: it registers this device under
 * a user id and hands each arriving push (an Intent) to the listener that the app configured.
 * Nothing leaves the machine; a test delivers a push with deliver().
 */
package push

import android.content.Context
import android.content.Intent
import app.device.DeviceIdStore
import app.device.IntentListener

object PushService {
    private var context: Context? = null
    private var listener: IntentListener? = null

    /** The user this device is registered under, or null. */
    var registeredUserId: String? = null
        private set

    var deviceId: String? = null
        private set

    fun configure(context: Context, listener: IntentListener) {
        this.context = context.applicationContext
        this.listener = listener
    }

    fun register(userId: String) {
        deviceId = context?.let { DeviceIdStore(it).getOrCreateDeviceId() }
        registeredUserId = userId
    }

    fun unregister(userId: String?) {
        if (userId == registeredUserId) registeredUserId = null
    }

    /** A push arrives: handed to the app's listener, as the SDK's receiver would. */
    fun deliver(intent: Intent) {
        listener?.onIntent(intent)
    }
}
