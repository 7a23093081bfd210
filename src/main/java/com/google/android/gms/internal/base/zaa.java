package com.google.android.gms.internal.base;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class zaa implements IInterface {

    private final IBinder e;
    private final String f;

    protected zaa(IBinder iBinder, String str) {
        this.e = iBinder;
        this.f = str;
    }

    public final IBinder asBinder() {
        return this.e;
    }

    protected final Parcel t() {
        Parcel obtain = Parcel.obtain();
        obtain.writeInterfaceToken(this.f);
        return obtain;
    }

    /**
     * One-way call. With IBinder.FLAG_ONEWAY there is no reply parcel and the call does not
     * wait. The request parcel is always recycled.
     */
    protected final void o2(int i, Parcel parcel) {
        try {
            try {
                this.e.transact(i, parcel, null, IBinder.FLAG_ONEWAY);
            } finally {
                parcel.recycle();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Two-way call with no result. Both parcels are always recycled, and any failure is rethrown
     * unchecked.
     */
    protected final void L(int i, Parcel parcel) {
        try {
            Parcel obtain = Parcel.obtain();
            try {
                this.e.transact(i, parcel, obtain, 0);
                obtain.readException();
            } finally {
                parcel.recycle();
                obtain.recycle();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The request parcel is always recycled. On success the caller owns the returned reply and
     * must recycle it.
     */
    protected final Parcel D(int i, Parcel parcel) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
            this.e.transact(i, parcel, obtain, 0);
            obtain.readException();
        } catch (RuntimeException e) {
            obtain.recycle();
            throw e;
        } finally {
            parcel.recycle();
        }
        return obtain;
    }

    // Rethrows any throwable, including checked ones, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
