/*
 * Declares a callback that receives a Future once it has finished.
 */
package com.galdador.muse.util;

public interface FutureListener<T> {
    public void onFutureDone(Future<T> future);
}
