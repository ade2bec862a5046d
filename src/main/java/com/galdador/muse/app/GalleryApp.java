/*
 * GalleryAppImpl, an Application, implements this, which is why activities cast getApplication()
 * to it.
 */
package com.galdador.muse.app;

import android.content.Context;

import com.galdador.muse.data.DataManager;
import com.galdador.muse.data.PrivateItemManager;
import com.galdador.muse.data.PrivateThumbnailManager;
import com.galdador.muse.util.ThreadPool;

/**
 * What the application hands to activities, sources and managers.
 */
public interface GalleryApp {
    /**
     * Gives classes that aren't activities a Context, e.g. for the content-resolver query in
     * LocalImage.
     */
    Context getAndroidContext();

    DataManager getDataManager();

    ThreadPool getThreadPool();

    PrivateItemManager getPrivateItemManager();

    PrivateThumbnailManager getPrivateThumbnailManager();
}
