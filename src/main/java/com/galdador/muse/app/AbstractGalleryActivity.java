/*
 * Gives each activity one lazily created CryptoServiceManager; the application object must
 * implement GalleryApp for the cast to hold.
 */
package com.galdador.muse.app;

import android.app.Activity;

import com.galdador.muse.util.CryptoServiceManager;

/**
 * Base of the gallery's activities: each one owns a single CryptoServiceManager.
 */
public class AbstractGalleryActivity extends Activity {
    private CryptoServiceManager mCryptoServiceManager;

    /**
     * synchronized, so concurrent callers all get the same instance.
     */
    public synchronized CryptoServiceManager getCryptoServiceManager() {
        if (mCryptoServiceManager == null) {
            mCryptoServiceManager = new CryptoServiceManager((GalleryApp) getApplication());
        }
        return mCryptoServiceManager;
    }
}
