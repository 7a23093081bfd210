package app.log;

import okhttp3.internal.platform.Platform;
import okhttp3.logging.HttpLoggingInterceptor;

public final class Logger {
    static {
        HttpLoggingInterceptor.Logger defaultInstance = HttpLoggingInterceptor.Logger.DEFAULT;
    }

    /**
     * Content is forwarded unchanged; nothing here filters it.
     */
    public static void info(String content) {
        Platform.get().log(Platform.INFO, content, null);
    }
}
