/*
 * Base for calling a remote service over a binder. t() starts a request parcel with the service's
 * interface token, callers write arguments into it, and D sends it and waits for the answer. D
 * always recycles the request, and the reply it returns belongs to the caller, who must read and
 * recycle it.
 */
package com.google.android.gms.internal.ads_identifier;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class zza implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    protected zza(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    /**
     * Sends a call that waits for a reply. readException rethrows any exception the service wrote
     * into the reply. The reply is recycled only when a runtime exception escapes; otherwise it is
     * returned still unread.
     */
    protected final Parcel D(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            this.remote.transact(code, data, reply, 0);
            reply.readException();
        } catch (RuntimeException ex) {
            reply.recycle();
            throw ex;
        } finally {
            data.recycle();
        }
        return reply;
    }

    public IBinder asBinder() {
        return this.remote;
    }

    protected final Parcel t() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(this.descriptor);
        return data;
    }
}
