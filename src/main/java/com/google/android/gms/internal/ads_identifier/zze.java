/*
 * Two calls a client can make on the remote service: one returns a string, one takes and returns a
 * boolean.
 */
package com.google.android.gms.internal.ads_identifier;

import android.os.IInterface;
import android.os.RemoteException;

public interface zze extends IInterface {
    String getId() throws RemoteException;

    boolean w1(boolean z) throws RemoteException;
}
