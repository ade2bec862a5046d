/*
 * Checks PrivateCacheOptimizingManager against the private record cache and thumbnail cache in the
 * album's cache folder. setUp takes the app's PrivateItemManager and PrivateThumbnailManager and
 * builds the optimizer on a real activity; fillAndDeleteMost then leaves both caches fragmented
 * with only ids 3 and 7 live. Compaction runs in BlobCacheOptimizingService, which the test builds
 * from the intent the optimizer started, and then waits until the service stops itself and both
 * caches clear needReload. Live entries must survive, deleted ones stay gone, new ids continue
 * after the highest id used, and a reader that arrived while a cache was flagged gets the reloaded
 * record.
 */
package com.galdador.muse.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.galdador.muse.TestEnv;
import com.galdador.muse.app.AbstractGalleryActivity;
import com.galdador.muse.app.GalleryApp;
import com.galdador.muse.data.MediaItem;
import com.galdador.muse.data.PrivateItemManager;
import com.galdador.muse.data.PrivateThumbnailManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PrivateCacheOptimizingTest {
    /**
     * Holds private.cache and privatethumbcache.cache, whose sizes the compaction test compares.
     */
    private static final File CACHE = new File(TestEnv.ALBUM, "cache");

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private Application mApp;
    private PrivateItemManager mItems;
    private PrivateThumbnailManager mThumbs;
    private PrivateCacheOptimizingManager mOptimizer;

    @Before
    public void setUp() {
        TestEnv.setUp();
        mApp = RuntimeEnvironment.getApplication();
        mItems = ((GalleryApp) mApp).getPrivateItemManager();
        mThumbs = ((GalleryApp) mApp).getPrivateThumbnailManager();
        mOptimizer = new PrivateCacheOptimizingManager(
                Robolectric.buildActivity(AbstractGalleryActivity.class).setup().get());
    }

    @After
    public void tearDown() {
        TestEnv.tearDown();
    }

    /** Adds ten camera photos and deletes all but ids 3 and 7. */
    private void fillAndDeleteMost() throws Exception {
        for (int i = 0; i < 10; i++) {
            File photo = TestEnv.writeJpeg(new File(mTemp.getRoot(), "p" + i + ".jpg"), 320, 240, 0);
            // Ids are assigned 0 to 9 in this order, which is why deleting every i except 3 and 7
            // keeps ids 3 and 7.
            mItems.addPrivateItemFromCamera(TestEnv.ALBUM + "/p" + i, photo.getPath());
        }
        for (int i = 0; i < 10; i++) {
            if (i != 3 && i != 7) mItems.deleteItem(i);
        }
    }

    @Test
    public void fragmentationIsWorthCompactingOnlyAfterDeletes() throws Exception {
        // Fresh caches are not reported as worth compacting.
        assertFalse(mOptimizer.estimateFragmentation());
        fillAndDeleteMost();
        assertTrue(mOptimizer.estimateFragmentation());
    }

    @Test
    public void optimizingCompactsBothCachesAndTheyReload() throws Exception {
        fillAndDeleteMost();
        long recordsBefore = new File(CACHE, "private.cache").length();
        long thumbsBefore = new File(CACHE, "privatethumbcache.cache").length();

        // a reader that comes while the cache is flagged waits for the reload
        synchronized (CacheManager.getCache(mApp, "private", 1, 1, 7)) {
            CacheManager.getCache(mApp, "private", 1, 1, 7).needReload = true;
        }
        final String[] read = new String[1];
        // getPrivateItem blocks while the record cache is flagged for reload.
        Thread reader = new Thread(() -> read[0] = mItems.getPrivateItem(7));
        reader.start();
        reader.join(200);
        // Still alive after 200 ms shows the reader is waiting rather than reading old data.
        assertTrue(reader.isAlive());

        mOptimizer.optimizeCacheFile();
        Intent started = shadowOf(mApp).getNextStartedService();
        // The optimizer starts the service with the cache folder as filePath.
        assertEquals(CACHE.getPath(), started.getStringExtra("filePath"));
        BlobCacheOptimizingService service = Robolectric.buildService(
                BlobCacheOptimizingService.class, started).create().startCommand(0, 1).get();
        // Done only when the service has stopped itself and neither cache is still flagged for
        // reload.
        TestEnv.idleUntil(() -> shadowOf(service).isStoppedBySelf() && !reloading("private")
                && !reloading("privatethumbcache"));
        // The private.optDone marker is gone once optimizing has finished.
        assertFalse(new File(CACHE, "private.optDone").exists());

        assertTrue(new File(CACHE, "private.cache").length() < recordsBefore);
        assertTrue(new File(CACHE, "privatethumbcache.cache").length() < thumbsBefore);
        assertFalse(mOptimizer.estimateFragmentation());
        for (int id = 0; id < 10; id++) {
            boolean live = id == 3 || id == 7;
            assertEquals(live, mItems.getPrivateItem(id) != null);
            assertEquals(live, mThumbs.getPrivateItem(id, MediaItem.TYPE_THUMBNAIL) != null);
        }
        // The surviving record still begins with its album path and then its name p7, joined by
        // "#;#".
        assertTrue(mItems.getPrivateItem(7).startsWith(TestEnv.ALBUM + "/p7#;#p7#;#"));
        reader.join(5000);
        // The blocked reader ends with the same record as a read made after the reload.
        assertEquals(mItems.getPrivateItem(7), read[0]);

        File photo = TestEnv.writeJpeg(new File(mTemp.getRoot(), "new.jpg"), 320, 240, 0);
        mItems.addPrivateItemFromCamera(TestEnv.ALBUM + "/new", photo.getPath());
        // Ids 0 to 9 were used before, so the next one is 10 although only 3 and 7 remained.
        assertEquals(10, mItems.getId());
        assertNotNull(mItems.getPrivateItem(10));
        assertNotNull(mThumbs.getPrivateItem(10, MediaItem.TYPE_MICROTHUMBNAIL));
        // Compaction does not bring id 0 back.
        assertNull(mItems.getPrivateItem(0));
    }

    /**
     * Uses the same arguments as the flagged lookup above, so it reads the same cache object.
     */
    private boolean reloading(String name) {
        return CacheManager.getCache(mApp, name, 1, 1, 7).needReload;
    }
}
