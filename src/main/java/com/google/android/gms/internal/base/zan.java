package com.google.android.gms.internal.base;

import android.os.Build;

/**
 * Platform checks for zao: a() is true where registerReceiver takes export flags (API 33 and up).
 */
public final class zan {
    public static boolean a() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }
}
