/*
 * Builds the data manager and thread pool lazily, once per application, and forwards the private
 * managers to their own getInstance.
 */
package com.galdador.muse.app;

import android.app.Application;
import android.content.Context;

import com.galdador.muse.data.DataManager;
import com.galdador.muse.data.PrivateItemManager;
import com.galdador.muse.data.PrivateThumbnailManager;
import com.galdador.muse.util.ThreadPool;

/**
 * Creates the shared data manager, thread pool and private-album managers on first use.
 */
public class GalleryAppImpl extends Application implements GalleryApp {
    private DataManager mDataManager;
    private ThreadPool mThreadPool;

    @Override
    public Context getAndroidContext() {
        // The Application itself serves as the context, so it lives as long as the process.
        return this;
    }

    @Override
    public synchronized DataManager getDataManager() {
        if (mDataManager == null) {
            mDataManager = new DataManager(this);
        }
        return mDataManager;
    }

    @Override
    public synchronized ThreadPool getThreadPool() {
        if (mThreadPool == null) {
            mThreadPool = new ThreadPool();
        }
        return mThreadPool;
    }

    @Override
    public PrivateItemManager getPrivateItemManager() {
        // Not cached here: each call goes back to getInstance.
        return PrivateItemManager.getInstance(this);
    }

    @Override
    public PrivateThumbnailManager getPrivateThumbnailManager() {
        return PrivateThumbnailManager.getInstance(this);
    }
}
