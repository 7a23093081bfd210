/*
 * Base for binder services that receive calls. The constructor registers this object under the
 * descriptor. onTransact hands system codes to Binder, checks the interface token on call codes,
 * and then forwards to o2, which subclasses override.
 */
package com.google.android.gms.internal.base;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class zab extends Binder implements IInterface {
    protected zab(String descriptor) {
        attachInterface(this, descriptor);
    }

    public final IBinder asBinder() {
        return this;
    }

    /**
     * Subclasses override this to dispatch by call code; the base version throws a
     * NullPointerException.
     */
    protected boolean o2(int code, Parcel data, Parcel reply, int flags) {
        throw null;
    }

    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes above the last user call code are system transactions handled by Binder.
        if (code > IBinder.LAST_CALL_TRANSACTION) {
            if (super.onTransact(code, data, reply, flags)) {
                return true;
            }
        } else {
            data.enforceInterface(getInterfaceDescriptor());
        }
        // System codes that Binder did not handle also reach o2.
        return o2(code, data, reply, flags);
    }
}
