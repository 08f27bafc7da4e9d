/*
 * Stand-in for Play services' Task (not usable off a phone): only the members the app calls. The
 * work runs on a background thread; the listeners are called on the main thread, as on a phone.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;

public class Task<T> {
    private final Handler main = new Handler(Looper.getMainLooper());
    private OnSuccessListener<? super T> success;
    private OnFailureListener failure;
    private boolean done;
    private T result;
    private Exception error;

    /** Starts {@code work} at once on its own thread. */
    public Task(Callable<T> work) {
        new Thread(() -> {
            T value = null; Exception failed = null;
            try { value = work.call(); } catch (Exception e) { failed = e; }
            T finalValue = value; Exception finalFailed = failed;
            main.post(() -> finish(finalValue, finalFailed));
        }, "task").start();
    }

    private synchronized void finish(T value, Exception failed) {
        done = true; result = value; error = failed;
        deliver();
    }

    private void deliver() {
        if (!done) return;
        if (error == null && success != null) { OnSuccessListener<? super T> listener = success; success = null; listener.onSuccess(result); }
        if (error != null && failure != null) { OnFailureListener listener = failure; failure = null; listener.onFailure(error); }
    }

    /**
     * Keeps only one listener, as addOnFailureListener does too: a later call replaces the earlier
     * one, whereas Play services' Task calls every listener added.
     */
    public synchronized Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        success = listener;
        if (done) main.post(this::deliverLocked);
        return this;
    }

    public synchronized Task<T> addOnFailureListener(OnFailureListener listener) {
        failure = listener;
        if (done) main.post(this::deliverLocked);
        return this;
    }

    private synchronized void deliverLocked() { deliver(); }
}
