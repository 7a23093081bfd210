package app.log;

import z6.f_2;

public final class Logger {
    static {
        c7.a_2.b_2 defaultInstance = c7.a_2.b_2.a;
    }

    /**
     * Content is forwarded unchanged; nothing here filters it.
     */
    public static void info(String content) {
        f_2.l().t(4, content, null);
    }
}
