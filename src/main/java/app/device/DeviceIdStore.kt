/*
 * Keeps one random device id per app install in private SharedPreferences, creating it on first
 * request.
 */
package app.device

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import java.util.UUID

class DeviceIdStore(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("${context.packageName}-CloudFivePush", Context.MODE_PRIVATE)

    fun getOrCreateDeviceId(): String {
        // The first call stores a new random UUID string. Later calls read back the same value.
        // The edit helper applies it without blocking.
        return prefs.getString(KEY_DEVICE_ID, null) ?: UUID.randomUUID()
            .toString()
            .also {
                prefs.edit {
                    putString(KEY_DEVICE_ID, it)
                }
            }
    }

    companion object {
        const val KEY_DEVICE_ID = "device_id"
    }
}
