/*
 * estimate compares the freed space of the cache file at the path against half of that file's
 * total space.
 */
package com.galdador.muse.util;

import com.galdador.muse.app.AbstractGalleryActivity;
import com.galdador.muse.common.BlobCache;

import java.io.IOException;

/**
 * Tells whether a cache has freed enough space to be worth compacting.
 */
public class BlobCacheOptimizer {
    /** Compacting pays once at least this share of the cache file is freed space. */
    private static final float MIN_FREE_RATIO = 0.5f;

    private final String mPath;

    public BlobCacheOptimizer(String path, AbstractGalleryActivity activity) {
        mPath = path;
    }

    /**
     * Throws IOException when the cache file can't be read.
     */
    public boolean estimate() throws IOException {
        long[] space = BlobCache.readSpace(mPath);
        // Index 0 is read as the freed bytes and index 1 as the total; for example, 300 freed of
        // 500 gives true, and 200 of 500 gives false.
        return space[0] >= space[1] * MIN_FREE_RATIO;
    }
}
