/*
 * Client proxy for the remote service named by the descriptor. Each method builds its request with
 * t(), sends it under its own call code through D, then reads one value from the reply and
 * recycles it.
 */
package com.google.android.gms.internal.ads_identifier;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class zzg extends zza implements zze {
    zzg(IBinder remote) {
        super(remote, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    public final String getId() throws RemoteException {
        Parcel reply = D(1, t());
        String readString = reply.readString();
        // D leaves the reply to the caller, so it is recycled here once the string has been read.
        reply.recycle();
        return readString;
    }

    public final boolean w1(boolean z) throws RemoteException {
        Parcel data = t();
        zzc.a(data, true);
        Parcel reply = D(2, data);
        boolean b = zzc.b(reply);
        reply.recycle();
        return b;
    }
}
