/*
 * Runs on the IntentService worker thread, one intent at a time. For each cache it flags the
 * shared open instance needReload, writes a compacted copy to a temporary file, renames that copy
 * over the live file, and then creates and deletes the marker. The flag stays set on the old
 * instance, so its waiters stay blocked until the reload triggered by the marker swaps in a new
 * instance.
 */
package com.galdador.muse.util;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.galdador.muse.common.BlobCache;

import java.io.File;
import java.io.IOException;

/**
 * Compacts the private album's two caches in the folder given as "filePath". While it works the
 * open caches are flagged needReload, so their users wait; deleting the "<name>.optDone" marker
 * afterwards has PrivateItemManager's observer reload them.
 */
public class BlobCacheOptimizingService extends IntentService {
    private static final String TAG = "Gallery/BlobCacheOptimizingService";
    // name, max entries, max bytes, version: as PrivateItemManager and PrivateThumbnailManager
    // open them
    private static final String[] NAMES = {"private", "privatethumbcache"};
    private static final int[] MAX_ENTRIES = {5000, 10000};
    private static final int MAX_BYTES = 209715200;
    private static final int VERSION = 7;

    public BlobCacheOptimizingService() {
        super("BlobCacheOptimizingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String folder = intent.getStringExtra("filePath");
        for (int i = 0; i < NAMES.length; i++) {
            // CacheManager keeps one instance per name, so this is the same object the managers
            // use, and the flag reaches their waiters.
            BlobCache cache = CacheManager.getCache(this, NAMES[i], MAX_ENTRIES[i], MAX_BYTES,
                    VERSION);
            if (cache == null) continue;
            String path = folder + "/" + NAMES[i];
            File marker = new File(path + ".optDone");
            try {
                synchronized (cache) {
                    // The flag is set under the cache's lock, so a withCache caller either
                    // finishes its access first or waits.
                    cache.needReload = true;
                }
                cache.writeCompacted(path + ".tmp");
                File compacted = new File(path + ".tmp" + BlobCache.SUFFIX);
                // A failed rename leaves the old file in place and is logged like a failed write.
                if (!compacted.renameTo(new File(path + BlobCache.SUFFIX))) {
                    throw new IOException("cannot replace " + path);
                }
            } catch (IOException e) {
                Log.e(TAG, "optimizing " + path + " fails", e);
            }
            // the files are whole either way: the marker's deletion has the observer reload them
            try {
                marker.createNewFile();
            } catch (IOException e) {
                Log.e(TAG, "cannot create " + marker, e);
            }
            marker.delete();
        }
    }
}
