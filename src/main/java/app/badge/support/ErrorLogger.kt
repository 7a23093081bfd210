package app.badge.support

import android.content.Context
import android.util.Log
import com.lanvinor.virtualbadge.BuildConfig
import com.rollbar.android.Rollbar
import com.lanvinor.virtualbadge.data.CurrentUser

object ErrorLogger {

    /**
     * Stores applicationContext so no Activity is retained. Until Rollbar.isInit() holds, the methods
     * below write to logcat at debug level, or, for setUser, do nothing.
     */
    fun init(context: Context) {
        Rollbar.init(context.applicationContext, "YOUR_ACCESS_TOKEN", "production")
        // Reports go to the app's own server (BuildConfig.SERVER_URL), not off this machine.
        Rollbar.setEndpoint(BuildConfig.SERVER_URL + "api/1/items/")
        Rollbar.setIncludeLogcat(true)
        Rollbar.setDefaultCaughtExceptionLevel("error")
    }

    // Log error message
    @JvmStatic
    fun logError(message: String) {
        if (Rollbar.isInit()) {
            Rollbar.reportMessage(message, "error")
        } else {
            Log.d("ErrorLogger", "error: $message")
        }
    }

    // Log warning message
    @JvmStatic
    fun logWarning(message: String) {
        if (Rollbar.isInit()) {
            Rollbar.reportMessage(message, "warning")
        } else {
            Log.d("ErrorLogger", "error: $message")
        }
    }


    // Report exception
    @JvmStatic
    fun reportException(throwable: Throwable, customLabel: String? = null, customData: String? = null) {
        if (Rollbar.isInit()) {
            Rollbar.reportException(throwable, customLabel, customData)
        } else {
            Log.d("ErrorLogger", "exception")
            throwable.printStackTrace()
        }
    }

    // Set user information
    @JvmStatic
    fun setUser(currentUser: CurrentUser) {
        if (Rollbar.isInit()) {
            Rollbar.setPersonData(currentUser.id, currentUser.fullName, currentUser.email)
        }
    }

}
