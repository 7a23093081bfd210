package app.badge.support

import android.content.Context
import android.util.Log
import com.lanvinor.virtualbadge.data.CurrentUser

object ErrorLogger {

    /**
     * Stores applicationContext so no Activity is retained. Until the e() check holds, the methods
     * below write to logcat at debug level, or, for setUser, do nothing.
     */
    fun init(context: Context) {
        i4.b_2.c(context.applicationContext, "YOUR_ACCESS_TOKEN", "production")
        i4.b_2.j(true)
        i4.b_2.i("error")
    }

    // Log error message
    @JvmStatic
    fun logError(message: String) {
        if (i4.b_2.e()) {
            i4.b_2.h(message, "error")
        } else {
            Log.d("ErrorLogger", "error: $message")
        }
    }

    // Log warning message
    @JvmStatic
    fun logWarning(message: String) {
        if (i4.b_2.e()) {
            i4.b_2.h(message, "warning")
        } else {
            Log.d("ErrorLogger", "error: $message")
        }
    }


    // Log exception
    @JvmStatic
    fun logException(throwable: Throwable) {
        reportException(throwable)
    }

    // Report exception
    @JvmStatic
    fun reportException(throwable: Throwable, customLabel: String? = null, customData: String? = null) {
        if (i4.b_2.e()) {
            i4.b_2.g(throwable, customLabel, customData)
        } else {
            Log.d("ErrorLogger", "exception")
            throwable.printStackTrace()
        }
    }

    // Set user information
    @JvmStatic
    fun setUser(currentUser: CurrentUser) {
        if (i4.b_2.e()) {
            i4.b_2.k(currentUser.id, currentUser.getFullName(), currentUser.email)
        }
    }

}
