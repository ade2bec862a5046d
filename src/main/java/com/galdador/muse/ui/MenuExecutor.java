/*
 * Holds the ProgressListener interface, which declares no methods.
 */
package com.galdador.muse.ui;

public class MenuExecutor {
    /**
     * Handed through CryptoServiceManager to the dialog handler as the object of its messages.
     */
    public interface ProgressListener {
    }
}
