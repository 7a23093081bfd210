package com.google.android.gms.internal.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

public final class zao extends ContextCompat {
    @Deprecated
    public static Intent o(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // The flags overload is used only when zan.a() is true. The inner check repeats that test,
        // so the flag passed is always RECEIVER_EXPORTED.
        return zan.a() ? context.registerReceiver(receiver, filter, true != zan.a() ? 0 : Context.RECEIVER_EXPORTED) : context.registerReceiver(receiver, filter);
    }
}
