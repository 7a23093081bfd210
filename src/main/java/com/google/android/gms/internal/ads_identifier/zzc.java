package com.google.android.gms.internal.ads_identifier;

import android.os.Parcel;

/**
 * Parcel codecs for zzg: a boolean travels as the int 1 or 0.
 */
public final class zzc {
    public static void a(Parcel parcel, boolean value) {
        parcel.writeInt(value ? 1 : 0);
    }

    public static boolean b(Parcel parcel) {
        return parcel.readInt() != 0;
    }
}
