package com.galdador.muse;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.galdador.muse.common.BlobCache;
import com.galdador.muse.data.PrivateItemManager;
import com.galdador.muse.data.PrivateThumbnailManager;
import com.galdador.muse.util.CacheManager;
import com.galdador.muse.util.CryptoServiceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;

/**
 * The Acer layout the code expects (/data/extra/private_album), and a clean slate of the app's
 * singletons, which outlive a test in Robolectric's sandbox.
 */
public class TestEnv {
    public static final File EXTRA = new File("/data/extra");
    public static final File ALBUM = new File(EXTRA, "private_album");
    private static boolean sCreatedExtra;

    public static void setUp() {
        sCreatedExtra = !EXTRA.exists();
        ALBUM.mkdirs();
        resetSingletons();
    }

    public static void tearDown() {
        resetSingletons();
        delete(ALBUM);
        if (sCreatedExtra) EXTRA.delete();
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }

    @SuppressWarnings("unchecked")
    private static void resetSingletons() {
        try {
            Object observer = staticField(PrivateItemManager.class, "mPrivateCacheFileObserver").get(null);
            if (observer != null) ((android.os.FileObserver) observer).stopWatching();
            for (String name : new String[] {"instance", "mCache", "mPrivateCacheFileObserver",
                    "mPrivateThumbnailManager", "mApplication", "mDataManager"}) {
                staticField(PrivateItemManager.class, name).set(null, null);
            }
            staticField(PrivateThumbnailManager.class, "sInstance").set(null, null);
            Map<String, BlobCache> caches = (Map<String, BlobCache>) staticField(CacheManager.class,
                    "sCacheMap").get(null);
            for (BlobCache cache : caches.values()) if (cache != null) cache.close();
            caches.clear();
            for (String name : new String[] {"isBound", "isConnected"}) {
                staticField(CryptoServiceManager.class, name).set(null, false);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field staticField(Class<?> c, String name) throws NoSuchFieldException {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Writes a solid-colour JPEG, with an EXIF orientation unless it is 0. */
    public static File writeJpeg(File file, int width, int height, int orientation)
            throws IOException {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        if (orientation != 0) {
            android.media.ExifInterface exif = new android.media.ExifInterface(file.getPath());
            exif.setAttribute(android.media.ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
        }
        return file;
    }
}
