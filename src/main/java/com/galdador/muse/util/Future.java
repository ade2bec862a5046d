/*
 * Declares a cancellable asynchronous result with get and waitDone for completion.
 */
package com.galdador.muse.util;

public interface Future<T> {
    void cancel();
    boolean isCancelled();
    T get();
    void waitDone();
}
