/* Stand-in for Google Play services (not on this machine). */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
