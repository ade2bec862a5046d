/*
 * A static registry of open BlobCaches by file name, guarded by one lock, so every caller of a
 * name shares one instance and its monitor. Caches are opened on first request. A reopen closes
 * the old instance and puts the new one in its place.
 */
package com.galdador.muse.util;

import android.content.Context;
import android.util.Log;

import com.galdador.muse.common.BlobCache;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Hands out one open BlobCache per name, kept in the private album's cache folder.
 */
public class CacheManager {
    private static final String TAG = "Gallery/CacheManager";
    private static final HashMap<String, BlobCache> sCacheMap = new HashMap<String, BlobCache>();

    /**
     * Returns the open cache of that name, opening it first if needed; null when it can't be
     * opened.
     */
    public static BlobCache getCache(Context context, String filename, int maxEntries,
            int maxBytes, int version) {
        return getCache(context, filename, maxEntries, maxBytes, version, false);
    }

    /**
     * With reopen, an open cache of that name is closed and its files are opened anew, so
     * what was written to them meanwhile is seen.
     */
    public static BlobCache getCache(Context context, String filename, int maxEntries,
            int maxBytes, int version, boolean reopen) {
        synchronized (sCacheMap) {
            BlobCache cache = sCacheMap.get(filename);
            // A stored null fails this test, so a name whose open failed is tried again on the
            // next call.
            if (cache != null && !reopen) return cache;
            // Closing before opening anew keeps two instances from holding the same files; anyone
            // still holding the old instance must drop it.
            if (cache != null) cache.close();
            try {
                cache = new BlobCache(getCacheDirectory() + "/" + filename, maxEntries, maxBytes,
                        false, version);
            } catch (IOException e) {
                Log.e(TAG, "Cannot instantiate cache!", e);
                cache = null;
            }
            // The result is stored even when null, which replaces any closed instance so it is
            // never handed out again.
            sCacheMap.put(filename, cache);
            return cache;
        }
    }

    /**
     * The cache folder of the private album: on the /data/extra partition where it is usable,
     * else in the app's files.
     */
    private static String getCacheDirectory() {
        File file = new File("/data/extra");
        if (file.exists() && file.canWrite() && file.canRead() && file.canExecute())
            return "/data/extra/private_album/cache";
        return "/data/data/com.galdador.muse/files/private_album/cache";
    }
}
