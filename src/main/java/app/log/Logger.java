/*
 * Writes info-level messages through OkHttp's platform logger, with no throwable attached.
 */
package app.log;

import okhttp3.internal.platform.Platform;

public final class Logger {

    public static void info(String content) {
        Platform.get().log(Platform.INFO, content, null);
    }
}
