// Stand-in for Google Play services (tasks). A task is either already successful, calling
// success listeners at once, or never completes, ignoring them.
package com.google.android.gms.tasks;

public final class Task<T> {
    private final boolean successful;
    private final T result;

    private Task(boolean successful, T result) {
        this.successful = successful;
        this.result = result;
    }

    // Stand-in only: a task that has already succeeded with the given result.
    public static <T> Task<T> forResult(T result) {
        return new Task<>(true, result);
    }

    // Stand-in only: a task that never succeeds.
    public static <T> Task<T> never() {
        return new Task<>(false, null);
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        if (successful) {
            // Called at once on the calling thread; the SDK posts it to the main thread.
            listener.onSuccess(result);
        }
        return this;
    }
}
