/*
 * Root of all media objects: each has a fixed Path and a data version. Every operation beyond that
 * reports no support or throws UnsupportedOperationException until a subclass overrides it.
 */
package com.galdador.muse.data;

import android.net.Uri;

import com.galdador.muse.util.CryptoServiceManager;

public abstract class MediaObject {
    private static long sVersionSerial = 0;

    protected final Path mPath;
    protected long mDataVersion;

    public MediaObject(Path path, long version) {
        mPath = path;
        mDataVersion = version;
    }

    /**
     * Synchronized on the class so that concurrent callers never get the same number; the first
     * call returns 1.
     */
    public static synchronized long nextVersionNumber() {
        return ++sVersionSerial;
    }

    /** A bit set of the operations the object allows; none by default. */
    public int getSupportedOperations() {
        return 0;
    }

    public void delete() {
        throw new UnsupportedOperationException();
    }

    /** Has the crypto service write a plain copy of the object. */
    public void decrypt(CryptoServiceManager cryptoService) {
        throw new UnsupportedOperationException();
    }

    public MediaDetails getDetails() {
        return new MediaDetails();
    }

    public Uri getContentUri() {
        throw new UnsupportedOperationException();
    }
}
