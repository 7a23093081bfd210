package com.lanvinor.virtualbadge

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.work.Configuration
import app.badge.support.ErrorLogger
import notifications.PushNotificationHandler
import push.PushService

class VirtualBadge : Application(), Configuration.Provider {

    override fun onCreate() {
        super.onCreate()
        ErrorLogger.init(this)
        PushService.configure(this, PushNotificationHandler(this))
    }

    /** WorkManager starts on first use with this configuration (the library's start-up provider is not merged in). */
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    companion object {
        /** Opens this app's page in the system settings, where the user can grant a denied permission. */
        @JvmStatic
        fun openAppSettings(activity: Activity) {
            activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.packageName, null)))
        }
    }
}
