/*
 * A process-wide singleton that stores each private item's thumbnail and microthumbnail as JPEG
 * bytes in one BlobCache, keyed by a hash of the id and type. Every cache access goes through
 * withCache, which locks the current cache object and waits on it while a compaction has set
 * needReload. reloadBlobCache swaps in a freshly opened cache and notifies the waiters, which loop
 * around and pick up the new one.
 */
package com.galdador.muse.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.galdador.muse.common.BlobCache;
import com.galdador.muse.common.Utils;
import com.galdador.muse.util.CacheManager;
import com.galdador.muse.util.GalleryUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Thumbnails of the private items, JPEG bytes in the "privatethumbcache" BlobCache, one per id
 * and thumbnail type. Callers wait while the cache is being compacted, until it is reloaded.
 */
public class PrivateThumbnailManager {
    private static final String TAG = "Gallery/PrivateThumbnailManager";
    private static final String CACHE_NAME = "privatethumbcache";
    private static final int CACHE_MAX_ENTRIES = 10000;
    private static final int CACHE_MAX_BYTES = 209715200;
    private static final int CACHE_VERSION = 7;
    private static final int[] TYPES = {MediaItem.TYPE_THUMBNAIL, MediaItem.TYPE_MICROTHUMBNAIL};

    private static PrivateThumbnailManager sInstance;

    private final Context mContext;
    /**
     * Replaced by reloadBlobCache; readers copy it to a local first, so that the lock they take
     * and the cache they use are the same object.
     */
    private BlobCache mCache;

    private interface CacheOp<T> {
        T run(BlobCache cache) throws IOException;
    }

    private PrivateThumbnailManager(Context context) {
        mContext = context;
        mCache = CacheManager.getCache(context, CACHE_NAME, CACHE_MAX_ENTRIES, CACHE_MAX_BYTES,
                CACHE_VERSION);
    }

    public static synchronized PrivateThumbnailManager getInstance(Context context) {
        // Keeps the application context, so the singleton never holds on to an activity.
        if (sInstance == null) sInstance = new PrivateThumbnailManager(context.getApplicationContext());
        return sInstance;
    }

    /** Runs the operation once the cache is not being compacted; null when it fails. */
    private <T> T withCache(CacheOp<T> op) {
        while (true) {
            BlobCache cache = mCache;
            synchronized (cache) {
                // The cache was swapped while this thread waited for the lock, so it starts over
                // with the new one.
                if (cache != mCache) continue;
                if (!cache.needReload) {
                    try {
                        return op.run(cache);
                    } catch (IOException e) {
                        Log.w(TAG, "cache access failed", e);
                        return null;
                    }
                }
                try {
                    // Woken by reloadBlobCache's notifyAll on this same object; on the next pass
                    // the loop sees that mCache changed and retries.
                    cache.wait();
                } catch (InterruptedException e) {
                    // An interrupted wait gives up and returns null, just as a failed access does.
                    return null;
                }
            }
        }
    }

    private static long makeKey(long id, int type) {
        // The key is a 64-bit CRC of the text "id_type"; for example, the microthumbnail of id 12
        // hashes "12_2".
        return Utils.crc64Long(GalleryUtils.getBytes(id + "_" + type));
    }

    /**
     * Makes the thumbnails of the original file and stores them for the id.
     */
    public void insertPrivateItem(long id, String originalFilePath) {
        // decoded once, at the larger thumbnail size; each type is scaled from that
        Bitmap decoded = LocalImage.decodeThumbnail(originalFilePath,
                MediaItem.getTargetSize(MediaItem.TYPE_THUMBNAIL));
        if (decoded == null) {
            Log.w(TAG, "cannot decode " + originalFilePath);
            return;
        }
        for (int type : TYPES) {
            Bitmap bitmap = LocalImage.scaleDown(decoded, MediaItem.getTargetSize(type));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            final long key = makeKey(id, type);
            final byte[] data = out.toByteArray();
            // Each type takes the lock on its own, and the JPEG bytes are made before taking it,
            // so the lock covers only the insert.
            withCache(cache -> {
                cache.isDirty = true;
                cache.insert(key, data);
                return null;
            });
        }
    }

    /** The thumbnail's JPEG bytes, or null when none is stored. */
    public byte[] getPrivateItem(long id, int type) {
        final BlobCache.LookupRequest req = new BlobCache.LookupRequest();
        req.key = makeKey(id, type);
        // lookup fills req.buffer on a hit; a miss and a failed read both give null.
        return withCache(cache -> cache.lookup(req) ? req.buffer : null);
    }

    public void deleteItem(long id) {
        for (int type : TYPES) {
            final long key = makeKey(id, type);
            withCache(cache -> {
                cache.isDirty = true;
                // Both steps run under one lock, so no other cache user sees the key between them.
                cache.insertFreeSpace(key);
                cache.clearIndexSlot(key);
                return null;
            });
        }
    }

    /**
     * Opens the compacted files anew, when a compaction flagged the cache, and wakes the waiting
     * callers.
     */
    public void reloadBlobCache() {
        BlobCache old = mCache;
        synchronized (old) {
            // Only a cache flagged by a compaction is replaced; otherwise the call does nothing.
            if (old.needReload) {
                // Reopening closes the old instance and reads the files anew, so the new cache
                // sees the compacted data.
                mCache = CacheManager.getCache(mContext, CACHE_NAME, CACHE_MAX_ENTRIES,
                        CACHE_MAX_BYTES, CACHE_VERSION, true);
                old.notifyAll();
            }
        }
    }
}
