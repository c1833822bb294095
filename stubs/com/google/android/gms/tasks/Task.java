// Stand-in for the Task of Google Play services, as the push service's client (stubs/) hands it
// back: the result is known when the task is made, so a listener is told at once.
package com.google.android.gms.tasks;

public class Task<T> {
    private final T result;

    public Task(T result) { this.result = result; }

    /**
     * Calls the listener on the caller's thread, not on Play services' main thread.
     */
    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        listener.onSuccess(result);
        return this;
    }
}
