/*
 * Stand-in for Google Play services' Task, with only what PushSupport calls: a result that is
 * already complete when the task is handed out, passed to each listener as it is added.
 */
package com.google.android.gms.tasks;

public final class Task<T> {
    private final T result;
    private final Exception exception;

    Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public static <T> Task<T> forResult(T result) { return new Task<>(result, null); }
    public static <T> Task<T> forException(Exception exception) { return new Task<>(null, exception); }

    public boolean isSuccessful() { return exception == null; }
    public T getResult() { return result; }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
