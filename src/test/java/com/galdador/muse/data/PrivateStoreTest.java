/*
 * Checks the private item store. Camera and MediaStore items are recorded as #;#-separated
 * strings, each with a thumbnail. Ids continue across new manager instances, and deleting removes
 * only one record. The private data source resolves paths and uris, and PrivateImage reports
 * details, thumbnails, operations and delete. Each test starts from TestEnv.setUp over an empty
 * album.
 */
package com.galdador.muse.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.net.Uri;

import com.galdador.muse.FakeMediaStore;
import com.galdador.muse.TestEnv;
import com.galdador.muse.app.GalleryApp;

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
import java.text.DateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class PrivateStoreTest {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private GalleryApp mApp;
    private PrivateItemManager mManager;

    @Before
    public void setUp() {
        TestEnv.setUp();
        mApp = (GalleryApp) RuntimeEnvironment.getApplication();
        mManager = mApp.getPrivateItemManager();
    }

    @After
    public void tearDown() {
        TestEnv.tearDown();
        // ROWS is static, so without clearing, the next test would find this test's rows.
        FakeMediaStore.ROWS.clear();
    }

    private String addFromCamera(String name, int orientation) throws Exception {
        File original = TestEnv.writeJpeg(new File(mTemp.getRoot(), name), 320, 240, orientation);
        // Title is the name up to its first dot, so IMG_1.x.jpg gives IMG_1. Then come the file
        // size and the modification time in seconds, with integer division dropping the
        // milliseconds, then the mime type. The record ends in a separator, after which the caller
        // appends the rotation.
        String expected = "#;#" + name.split("\\.")[0] + "#;#" + original.length() + "#;#"
                + original.lastModified() / 1000 + "#;#image/jpeg#;#";
        mManager.addPrivateItemFromCamera(TestEnv.ALBUM + "/" + name, original.getPath());
        // Adding from the camera deletes the original file.
        assertFalse(original.exists());
        return TestEnv.ALBUM + "/" + name + expected;
    }

    private String addFromMediaStore(long mediaId, String mime) throws Exception {
        File original = TestEnv.writeJpeg(new File(mTemp.getRoot(), "m" + mediaId + ".jpg"), 64, 48, 0);
        FakeMediaStore.addImage(mediaId, original.getPath(), "m" + mediaId, original.length(), 1000, mime);
        // Registers the fake under the media authority, so the manager's lookup of the local item
        // id reaches ROWS.
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        String encrypted = TestEnv.ALBUM + "/m" + mediaId;
        mManager.addPrivateItem(encrypted, "/local/image/item/" + mediaId,
                new String[] {"m" + mediaId, "0", "1000", mime, "180"});
        // Unlike a camera item, the MediaStore original is kept.
        assertTrue(original.exists());
        return encrypted;
    }

    @Test
    public void cameraItemsAreRecordedWithThumbnailAndIdsGoOnInANewInstance() throws Exception {
        String first = addFromCamera("IMG_1.x.jpg", 6);
        assertEquals(0, mManager.getId());
        // EXIF orientation 6 is recorded as rotation 90, and orientation 0 as 0.
        assertEquals(first + "90", mManager.getPrivateItem(0));
        assertNotNull(mApp.getPrivateThumbnailManager().getPrivateItem(0, MediaItem.TYPE_THUMBNAIL));
        String second = addFromCamera("IMG_2.jpg", 0);
        assertEquals(1, mManager.getId());
        assertEquals(second + "0", mManager.getPrivateItem(1));

        // Setting up again drops the singletons but keeps the album files. The new manager must
        // read id 1 back and give the next item id 2.
        TestEnv.setUp(); // new instances over the same files
        mManager = mApp.getPrivateItemManager();
        assertEquals(1, mManager.getId());
        assertEquals(second + "0", mManager.getPrivateItem(1));
        addFromCamera("IMG_3.jpg", 3);
        assertEquals(2, mManager.getId());
        assertNotNull(mApp.getPrivateThumbnailManager().getPrivateItem(2, MediaItem.TYPE_MICROTHUMBNAIL));
    }

    @Test
    public void mediaStoreItemIsRecordedFromProjectionAndKeepsItsFile() throws Exception {
        String encrypted = addFromMediaStore(42, "image/jpeg");
        assertEquals(encrypted + "#;#m42#;#0#;#1000#;#image/jpeg#;#180", mManager.getPrivateItem(0));
        assertNotNull(mApp.getPrivateThumbnailManager().getPrivateItem(0, MediaItem.TYPE_THUMBNAIL));
    }

    @Test
    public void deleteItemRemovesOnlyThatRecordAndThumbnail() throws Exception {
        addFromCamera("a.jpg", 0);
        String second = addFromCamera("b.jpg", 0);
        // Ids are not renumbered: deleting 0 leaves item 1 with its record and thumbnail.
        mManager.deleteItem(0);
        assertNull(mManager.getPrivateItem(0));
        assertNull(mApp.getPrivateThumbnailManager().getPrivateItem(0, MediaItem.TYPE_THUMBNAIL));
        assertEquals(second + "0", mManager.getPrivateItem(1));
        assertNotNull(mApp.getPrivateThumbnailManager().getPrivateItem(1, MediaItem.TYPE_THUMBNAIL));
    }

    @Test
    public void privateSourceResolvesItsPathsAndUris() throws Exception {
        addFromCamera("a.jpg", 0);
        addFromCamera("b.jpg", 0);
        mManager.deleteItem(0);
        DataManager dataManager = mApp.getDataManager();
        // With item 0 deleted, the item path, the album and the set each see only item 1.
        PrivateImage image = (PrivateImage) dataManager.getMediaObject("/private/image/item/1");
        assertEquals(TestEnv.ALBUM + "/b.jpg", image.filePath);
        PrivateAlbum album = (PrivateAlbum) dataManager.getMediaObject("/private/album");
        assertEquals(1, album.getMediaItems().size());
        assertEquals(1, ((PrivateImage) album.getMediaItems().get(0)).id);
        PrivateAlbumSet set = (PrivateAlbumSet) dataManager.getMediaObject("/private/set");
        assertEquals(1, set.getSubMediaSet(0).getMediaItems().size());
        // An image path without the item segment throws a RuntimeException.
        try {
            dataManager.getMediaObject("/private/image/5");
            fail();
        } catch (RuntimeException expected) {
        }

        PrivateSource source = new PrivateSource(mApp);
        String files = "content://media/data/data/com.galdador.muse/files";
        // A trailing numeric segment maps to the item path, while a missing or negative id gives
        // null.
        assertEquals("/private/image/item/7", source.findPathByUri(Uri.parse(files + "/7"), null).toString());
        assertNull(source.findPathByUri(Uri.parse(files), null));
        assertNull(source.findPathByUri(Uri.parse(files + "/-7"), null));
    }

    @Test
    public void privateImageDetailsThumbnailOperationsAndDelete() throws Exception {
        String encrypted = addFromMediaStore(1, "image/jpeg");
        // An empty file at the encrypted path lets the later delete be seen removing it.
        new File(encrypted).createNewFile();
        addFromMediaStore(2, "image/gif");
        PrivateImage jpeg = (PrivateImage) mApp.getDataManager().getMediaObject("/private/image/item/0");
        PrivateImage gif = (PrivateImage) mApp.getDataManager().getMediaObject("/private/image/item/1");

        MediaDetails details = jpeg.getDetails();
        assertEquals("m1", details.getDetail(MediaDetails.INDEX_TITLE));
        // The date detail is the stored 1000 seconds turned into milliseconds and shown in the
        // default date-time format.
        assertEquals(DateFormat.getDateTimeInstance().format(new Date(1000 * 1000L)),
                details.getDetail(MediaDetails.INDEX_DATETIME));
        assertNull(details.getDetail(MediaDetails.INDEX_SIZE)); // size 0 is left out
        assertEquals(180, jpeg.getRotation());

        // The thumbnail job runs on the app's thread pool; the 64x48 source comes back at its own
        // size.
        Bitmap thumb = mApp.getThreadPool().submit(jpeg.requestImage(MediaItem.TYPE_THUMBNAIL), null).get();
        assertEquals(64, thumb.getWidth());
        assertEquals(48, thumb.getHeight());

        // The 0x40 operation bit is set for the JPEG item and clear for the GIF one.
        assertEquals(0x40, jpeg.getSupportedOperations() & 0x40);
        assertEquals(0, gif.getSupportedOperations() & 0x40);

        // delete removes the record, the thumbnail and the encrypted file.
        jpeg.delete();
        assertNull(mManager.getPrivateItem(0));
        assertNull(mApp.getPrivateThumbnailManager().getPrivateItem(0, MediaItem.TYPE_THUMBNAIL));
        assertFalse(new File(encrypted).exists());
    }
}
