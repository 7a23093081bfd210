package com.google.android.gms.internal.base;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Service-side base class. attachInterface lets callers in the same process get this object back
 * directly instead of a proxy.
 */
public class zab extends Binder implements IInterface {
    protected zab(String str) {
        attachInterface(this, str);
    }

    public final IBinder asBinder() {
        return this;
    }

    /**
     * Subclasses must handle the call codes here, because this base only throws.
     */
    protected boolean o2(int i, Parcel parcel, Parcel parcel2, int i2) {
        throw null;
    }

    public final boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
        // Codes above the last user call code are system transactions handled by Binder.
        if (i > IBinder.LAST_CALL_TRANSACTION) {
            if (super.onTransact(i, parcel, parcel2, i2)) {
                return true;
            }
        } else {
            // User calls with a wrong interface token are rejected here, before o2 reads any
            // arguments.
            parcel.enforceInterface(getInterfaceDescriptor());
        }
        return o2(i, parcel, parcel2, i2);
    }
}
