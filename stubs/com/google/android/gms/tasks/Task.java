// Stand-in for Google Play services' Task (not served): a result or failure that completes once;
// listeners run on the main thread, also when added after completion.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Runnable> pending = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized TResult getResult() {
        if (!complete) {
            throw new IllegalStateException("Task is not yet complete");
        }
        if (exception != null) {
            // Play services throws RuntimeExecutionException here, a subclass, so code that
            // catches that type won't catch this plain RuntimeException.
            throw new RuntimeException(exception);
        }
        return result;
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        return whenComplete(new Runnable() {
            @Override
            public void run() {
                if (isSuccessful()) {
                    listener.onSuccess(result);
                }
            }
        });
    }

    public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
        return whenComplete(new Runnable() {
            @Override
            public void run() {
                if (!isSuccessful()) {
                    listener.onFailure(exception);
                }
            }
        });
    }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        return whenComplete(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
    }

    /** The listener is dropped if the activity is destroyed before the task completes. */
    public Task<TResult> addOnCompleteListener(final Activity activity,
                                               final OnCompleteListener<TResult> listener) {
        return whenComplete(new Runnable() {
            @Override
            public void run() {
                // Play services drops an activity-scoped listener when the activity stops, but
                // this stub still calls it after onStop unless the activity is destroyed.
                if (!activity.isDestroyed()) {
                    listener.onComplete(Task.this);
                }
            }
        });
    }

    protected void setResult(TResult result) {
        finish(result, null);
    }

    protected void setException(Exception exception) {
        finish(null, exception);
    }

    private synchronized Task<TResult> whenComplete(Runnable listener) {
        if (complete) {
            mainHandler.post(listener);
        } else {
            pending.add(listener);
        }
        return this;
    }

    private synchronized void finish(TResult result, Exception exception) {
        if (complete) {
            throw new IllegalStateException("Task is already complete");
        }
        complete = true;
        this.result = result;
        this.exception = exception;
        for (Runnable listener : pending) {
            mainHandler.post(listener);
        }
        pending.clear();
    }
}
