/*
 * Prepares the album directory and clears the app's static singletons by reflection, both before
 * and after each test. It also writes test JPEGs, encrypts files with the crypto service's key and
 * routes bindService to a real CryptoService through a recording spy. idleUntil pumps the main
 * looper until a condition holds. setUp must run before app code touches the album. tearDown
 * closes the caches and clears the singletons before removing the directories.
 */
package com.galdador.muse;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.galdador.muse.common.BlobCache;
import com.galdador.muse.data.PrivateItemManager;
import com.galdador.muse.data.PrivateThumbnailManager;
import com.galdador.muse.util.CacheManager;
import com.galdador.muse.util.CryptoService;
import com.galdador.muse.util.CryptoServiceManager;
import com.security.crypto.Crypto;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The Acer layout the code expects (/data/extra/private_album), and a clean slate of the app's
 * singletons, which outlive a test in Robolectric's sandbox.
 */
public class TestEnv {
    public static final File EXTRA = new File("/data/extra");
    public static final File ALBUM = new File(EXTRA, "private_album");
    /**
     * Set only when setUp had to create EXTRA. It is cleared once tearDown deletes EXTRA, so a
     * parent that existed before the tests is never removed.
     */
    private static boolean sCreatedExtra;

    public static void setUp() {
        if (!EXTRA.exists()) sCreatedExtra = true; // also when set up again within a test
        ALBUM.mkdirs();
        resetSingletons();
    }

    public static void tearDown() {
        resetSingletons();
        delete(ALBUM);
        // File.delete fails on a non-empty directory; in that case the flag stays set, so a later
        // tearDown tries again.
        if (sCreatedExtra && EXTRA.delete()) sCreatedExtra = false;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        // Children are deleted before their parent, since File.delete leaves a non-empty directory
        // in place. listFiles returns null for a plain file, which ends the recursion.
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }

    @SuppressWarnings("unchecked")
    private static void resetSingletons() {
        try {
            Object observer = staticField(PrivateItemManager.class, "mPrivateCacheFileObserver").get(null);
            // The observer is stopped before its field is nulled, otherwise it would keep watching
            // with no reference left to stop it.
            if (observer != null) ((android.os.FileObserver) observer).stopWatching();
            // Nulling these static fields makes the next getInstance build fresh objects over
            // whatever files are on disk.
            for (String name : new String[] {"instance", "mCache", "mPrivateCacheFileObserver",
                    "mPrivateThumbnailManager", "mApplication", "mDataManager"}) {
                staticField(PrivateItemManager.class, name).set(null, null);
            }
            staticField(PrivateThumbnailManager.class, "sInstance").set(null, null);
            Map<String, BlobCache> caches = (Map<String, BlobCache>) staticField(CacheManager.class,
                    "sCacheMap").get(null);
            // Each cache is closed before the map is cleared, so no open cache outlives the reset.
            for (BlobCache cache : caches.values()) if (cache != null) cache.close();
            caches.clear();
            for (String name : new String[] {"isBound", "isConnected"}) {
                // Binding flags go back to false, so the next test's client binds the service
                // again.
                staticField(CryptoServiceManager.class, name).set(null, false);
            }
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test at once instead of leaking state into the
            // next test.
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
        // The JPEG is compressed at quality 90. The EXIF tag is written afterwards because
        // Bitmap.compress writes no orientation.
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

    /**
     * The host's part of bindService: every bind reaches a real CryptoService, through a spy that
     * notes what the clients send. Returns the service's own messenger.
     */
    public static Messenger bindCryptoService(Application app, final List<Integer> sent) {
        Intent intent = new Intent(app, CryptoService.class);
        CryptoService service = Robolectric.buildService(CryptoService.class, intent).create().get();
        // onBind is called directly on the built service, and its binder backs the messenger the
        // spy forwards to.
        final Messenger messenger = new Messenger(service.onBind(intent));
        Handler spy = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Only msg.what is recorded. Message.obtain(msg) copies the message because the
                // looper recycles msg once handleMessage returns.
                sent.add(msg.what);
                try {
                    messenger.send(Message.obtain(msg));
                } catch (RemoteException e) {
                    throw new AssertionError(e);
                }
            }
        };
        // Every bindService for CryptoService now receives the spy's binder, so clients reach the
        // service only through the spy.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CryptoService.class), new Messenger(spy).getBinder());
        return messenger;
    }

    /** Turns the main looper, as a device would, until done holds; fails after 20 s. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The deadline uses wall-clock time. Each pass runs pending main-looper work, then sleeps
        // 5 ms so that background threads such as AsyncTask workers can progress.
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // The condition is checked once more after the loop, so one met right at the deadline
        // still passes.
        assertTrue("still waiting after 20 s", done.getAsBoolean());
    }

    /** Encrypts plain into target with the key CryptoService uses. */
    public static File encrypt(File plain, File target) throws IOException {
        try (InputStream in = new FileInputStream(plain); FileOutputStream out = new FileOutputStream(target)) {
            new Crypto().encrypt(in, out, "PASSWORD_PLACEHOLDER");
        }
        return target;
    }
}
