/*
 * Base for binder client proxies, with three ways to send a request built by t(). o2 sends without
 * waiting, L waits but returns nothing, and D waits and hands back the reply. o2 and L recycle
 * every parcel they use and rethrow any failure, RemoteException included, as an undeclared
 * exception. D declares RemoteException and leaves the reply for the caller to read and recycle.
 */
package com.google.android.gms.internal.base;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class zaa implements IInterface {

    private final IBinder remote;
    private final String descriptor;

    protected zaa(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    public final IBinder asBinder() {
        return this.remote;
    }

    protected final Parcel t() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(this.descriptor);
        return data;
    }

    /**
     * One-way call. With IBinder.FLAG_ONEWAY there is no reply parcel and the call does not
     * wait. The request parcel is always recycled.
     */
    protected final void o2(int code, Parcel data) {
        try {
            try {
                this.remote.transact(code, data, null, IBinder.FLAG_ONEWAY);
            } finally {
                data.recycle();
            }
        } catch (Throwable thrown) {
            // sneakyThrow always throws, so this throw is never reached; it only lets the method
            // end without returning a value.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Waits for the call to finish and discards any result. Both the request and the reply are
     * recycled in the finally block, after readException has had the chance to rethrow an error
     * from the service.
     */
    protected final void L(int code, Parcel data) {
        try {
            Parcel reply = Parcel.obtain();
            try {
                this.remote.transact(code, data, reply, 0);
                reply.readException();
            } finally {
                data.recycle();
                reply.recycle();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The caller must recycle the returned reply. Here it is recycled only when a runtime
     * exception escapes.
     */
    protected final Parcel D(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            this.remote.transact(code, data, reply, 0);
            reply.readException();
        } catch (RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
        return reply;
    }

    // Rethrows any throwable, including checked ones, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
