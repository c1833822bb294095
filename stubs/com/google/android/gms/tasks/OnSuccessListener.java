// Stand-in for the listener of Google Play services' Task (see Task in stubs/).
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
