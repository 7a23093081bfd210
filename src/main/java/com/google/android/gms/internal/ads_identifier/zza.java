package com.google.android.gms.internal.ads_identifier;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class zza implements IInterface {
    private final IBinder e;
    private final String f;

    protected zza(IBinder iBinder, String str) {
        this.e = iBinder;
        this.f = str;
    }

    /**
     * Two-way call. The request parcel is always recycled. On a runtime error the reply is
     * recycled too; otherwise the caller owns it and must recycle it.
     */
    protected final Parcel D(int i, Parcel parcel) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
            this.e.transact(i, parcel, obtain, 0);
            obtain.readException();
        } catch (RuntimeException ex) {
            obtain.recycle();
            throw ex;
        } finally {
            parcel.recycle();
        }
        return obtain;
    }

    public IBinder asBinder() {
        return this.e;
    }

    /**
     * Every request starts with the interface token that the remote side checks.
     */
    protected final Parcel t() {
        Parcel obtain = Parcel.obtain();
        obtain.writeInterfaceToken(this.f);
        return obtain;
    }
}
