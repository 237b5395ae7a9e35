/* Stand-in for Google Play services' Task: a result that is already there when asked for. */
package com.google.android.gms.tasks;

import java.util.function.Consumer;

public final class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public Task<T> addOnSuccessListener(Consumer<T> listener) {
        listener.accept(result);
        return this;
    }
}
