/*
 * Plays a short vibration only when the app holds the VIBRATE permission and the system
 * haptic-feedback setting is on. A ContentObserver tracks that setting. registerSettingsObserver
 * must run first, because it fetches the vibrator and reads the current setting; until then, and
 * after unregisterSettingsObserver, performHapticFeedback does nothing. Calls that come within 125
 * ms of the last vibration are dropped.
 */
package widget;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;

public class HapticFeedbackHelper {

    private final Context context;
    private final ContentObserver observer;

    private Vibrator vibrator;
    private long lastVibrateTime;
    private boolean hapticEnabled;

    public HapticFeedbackHelper(Context context) {
        this.context = context;
        // With a null Handler, onChange is not posted to any particular thread; it simply re-reads
        // the setting.
        this.observer = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                hapticEnabled = isHapticFeedbackEnabled(HapticFeedbackHelper.this.context);
            }
        };
    }

    private boolean hasVibratePermission(Context context) {
        return context.getPackageManager().checkPermission(Manifest.permission.VIBRATE,
                context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    public void registerSettingsObserver() {
        if (hasVibratePermission(context)) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
        // Read now because the observer reports only changes made after registration.
        hapticEnabled = isHapticFeedbackEnabled(context);
        Uri hapticEnabledUri = android.provider.Settings.System.getUriFor
                (Settings.System.HAPTIC_FEEDBACK_ENABLED);
        context.getContentResolver()
                    .registerContentObserver(hapticEnabledUri, false,
                            observer);
    }

    public void unregisterSettingsObserver() {
        vibrator = null;
        context.getContentResolver().unregisterContentObserver(observer);
    }

    public void performHapticFeedback() {
        if (vibrator != null && hapticEnabled) {
            long now = SystemClock.uptimeMillis();
            // With the last vibration at 1000 ms, a call at 1100 (100 ms later) is dropped, and a
            // call at 1130 vibrates. lastVibrateTime starts at 0 on the uptime clock.
            if (now - lastVibrateTime < 125) {
                return;
            }

            // Vibrates for 50 milliseconds.
            vibrator.vibrate(50);
            lastVibrateTime = now;
        }
    }

    private static boolean isHapticFeedbackEnabled(Context context) {
        // A missing setting defaults to 0, which counts as disabled.
        return Settings.System.getInt(context.getContentResolver(),
                Settings.System.HAPTIC_FEEDBACK_ENABLED, 0) == 1;
    }
}
