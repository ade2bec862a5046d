/*
 * Stores private-album records in a blob cache, keyed by the CRC64 of the decimal item id. Each
 * value holds the key bytes followed by the record text. One process-wide instance shares static
 * state: the cache, the last issued id (kept under a separate "private_id" key), the thumbnail
 * manager and the application objects. Adding an item bumps and saves the id, writes the record
 * and hands the source file to the thumbnail manager, while deleting frees the slot and the
 * thumbnail. Every cache access waits in a 10 ms sleep loop while the cache's needReload is set,
 * and a file observer swaps in a freshly opened cache when a marker file is deleted.
 */
package com.galdador.muse.data;

import android.util.Log;
import android.content.Context;
import android.os.FileObserver;

import com.galdador.muse.app.GalleryApp;
import com.galdador.muse.common.BlobCache;
import com.galdador.muse.common.Utils;
import com.galdador.muse.exif.ExifInterface;
import com.galdador.muse.util.CacheManager;
import com.galdador.muse.util.GalleryUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class PrivateItemManager {
    /**
     * Static, and replaced by reloadBlobCache, so code reads it afresh inside synchronized(mCache)
     * blocks; the lock object itself changes on reload.
     */
    private static BlobCache mCache = null;
    private static PrivateCacheFileObserver mPrivateCacheFileObserver;
    /**
     * Highest id issued so far, or -1 when none is stored. Each add takes this plus one, so the
     * first item gets 0.
     */
    private static int mPrivateId;
    private static PrivateThumbnailManager mPrivateThumbnailManager;
    /**
     * Set to true after each add; other code reads it through the synchronized static accessors,
     * which lock the class.
     */
    static private boolean needReload = false;
    static private ContentListener mListener = null;
    static private PrivateItemManager instance = null;
    static private GalleryApp mApplication = null;
    static private DataManager mDataManager = null;
    /**
     * Field separator in stored records; PrivateImage splits on the same text.
     */
    final String LINK = "#;#";

    private PrivateItemManager(GalleryApp application) {
        // Used when the context is the application. Besides opening the cache and reading the id,
        // it starts a file observer on the cache directory.
        mApplication = application;
        mCache = CacheManager.getCache(application.getAndroidContext(),
                "private", 5000, 209715200,
                7);
        mPrivateThumbnailManager = application
                .getPrivateThumbnailManager();
        mDataManager = application.getDataManager();
        initIdAndSize();
        String path = "";
        File cacheFile = new File("/data/extra");
        // The first directory is chosen only when its parent folder exists and this process can
        // read, write and enter it; otherwise the app's own files directory is watched.
        if (cacheFile.exists() && cacheFile.canWrite() && cacheFile.canRead()
                && cacheFile.canExecute())
            path = "/data/extra/private_album/cache";
        else
            path = "/data/data/com.galdador.muse/files/private_album/cache";
        mPrivateCacheFileObserver = new PrivateCacheFileObserver(path);
        mPrivateCacheFileObserver.startWatching();
    }

    private PrivateItemManager(Context context) {
        // Used for a plain Context: the cache is opened with the extra true argument and the
        // thumbnail manager comes from its own singleton. No observer is started, so this instance
        // never reloads the cache.
        mCache = CacheManager.getCache(context,
                "private", 5000, 209715200,
                7, true);
        mPrivateThumbnailManager = PrivateThumbnailManager.getInstance(context);
        initIdAndSize();
    }

    /**
     * Builds the single instance under the class lock, choosing the constructor by context type.
     * On every later call with the application, it fills in whichever of application, data manager
     * or thumbnail manager is still null, so an instance first built from a plain Context gains
     * them once the application calls in.
     */
    public static PrivateItemManager getInstance(Context context) {
        synchronized (PrivateItemManager.class) {
            if (null == instance) {
                if (context instanceof GalleryApp) {
                    instance = new PrivateItemManager((GalleryApp) context);
                } else {
                    instance = new PrivateItemManager(context);
                }
                if (context instanceof GalleryApp) {
                    GalleryApp application = (GalleryApp) context;
                    instance.setApplication(application);
                    instance.setDataManager(application.getDataManager());
                    instance
                            .setPrivateThumbnailManager(application
                                    .getPrivateThumbnailManager());
                }
            }
            if (context instanceof GalleryApp) {
                GalleryApp application = (GalleryApp) context;
                if (null == getApplication()) {
                    instance.setApplication(application);
                }
                if (null == getDataManager()) {
                    instance.setDataManager(application.getDataManager());
                }
                if (null == getPrivateThumbnailManager()) {
                    instance
                            .setPrivateThumbnailManager(application
                                    .getPrivateThumbnailManager());
                }
            }
            return instance;
        }
    }

    /**
     * Null until getInstance has run once.
     */
    public static PrivateItemManager getExistingInstance() {
        return instance;
    }

    /**
     * These setters write static fields, so a change affects every user of the class.
     */
    public void setApplication(GalleryApp application) {
        mApplication = application;
    }

    public void setDataManager(DataManager dataManager) {
        mDataManager = dataManager;
    }

    public void setPrivateThumbnailManager(
            PrivateThumbnailManager privateThumbnailManager) {
        mPrivateThumbnailManager = privateThumbnailManager;
    }

    public static GalleryApp getApplication() {
        return mApplication;
    }

    public static DataManager getDataManager() {
        return mDataManager;
    }

    public static PrivateThumbnailManager getPrivateThumbnailManager() {
        return mPrivateThumbnailManager;
    }

    public static synchronized void setNeedReload(boolean needReload) {
        PrivateItemManager.needReload = needReload;
    }

    public static synchronized boolean getNeedReload() {
        return PrivateItemManager.needReload;
    }

    public void setListener(ContentListener listener) {
        mListener = listener;
    }

    private void initIdAndSize() {
        mPrivateId = getIdFromCache();
    }

    public int getId() {
        return mPrivateId;
    }

    /**
     * Looks up the CRC64 of the id key; the stored value is that key followed by the decimal id,
     * so stripping the prefix and parsing the rest gives the id, e.g. key bytes plus "41" yields
     * 41. Returns -1 when the entry is absent, on IOException, or when the stored prefix differs
     * from the key.
     */
    private int getIdFromCache() {
        int ret = -1;
        byte[] key = makeIdKey();
        long crc64 = Utils.crc64Long(key);
        try {
            BlobCache.LookupRequest req = new BlobCache.LookupRequest();
            req.key = crc64;
            req.buffer = null;
            // Spins while a reload is pending. The flag check and the lookup happen under the
            // cache lock so the swap cannot happen mid-lookup, and the lock is released before
            // sleeping.
            while (true) {
                synchronized (mCache) {
                    if (!mCache.needReload) {
                        if (mCache.lookup(req)) {
                            break;
                        } else {
                            return ret;
                        }
                    }
                }
                try {
                    Thread.sleep(10); // the reload swaps mCache: look again
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // A matching CRC alone is not enough; the stored value must begin with the full key
            // bytes.
            if (isSameKey(key, req.buffer)) {
                byte[] temp = new byte[req.buffer.length - key.length];
                int offset = key.length;
                for (int i = 0; i < temp.length; i++) {
                    temp[i] = req.buffer[offset + i];
                }
                String idStr = new String(temp);
                // Integer.valueOf throws NumberFormatException on non-numeric text, which this
                // method does not catch.
                ret = Integer.valueOf(idStr);
            }
            return ret;
        } catch (IOException e) {
            return ret;
        }
    }

    /**
     * Returns the record text for an id, or null when it is absent. Decoding uses the platform
     * default charset, as the writers' getBytes calls do.
     */
    public String getPrivateItem(long id) {
        byte[] data = getItem(id);
        String item = null;
        if (data != null) {
            try {
                item = new String(data);
            } catch (Exception ex) {
                item = null;
            }
        }
        return item;
    }

    /**
     * Same wait-and-lookup pattern as getIdFromCache, returning the raw record bytes or null on a
     * miss, a key mismatch or an IOException.
     */
    private byte[] getItem(long id) {
        byte[] key = makeKey(id);
        long crc64 = Utils.crc64Long(key);
        try {
            BlobCache.LookupRequest req = new BlobCache.LookupRequest();
            req.key = crc64;
            req.buffer = null;
            while (true) {
                synchronized (mCache) {
                    if (!mCache.needReload) {
                        if (mCache.lookup(req)) {
                            break;
                        } else {
                            return null;
                        }
                    }
                }
                try {
                    Thread.sleep(10); // the reload swaps mCache: look again
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Strips the key prefix, whose length is whatever makeKey produced, and returns the
            // record bytes after it.
            if (isSameKey(key, req.buffer)) {
                byte[] temp = new byte[req.buffer.length - key.length];
                int offset = key.length;
                for (int i = 0; i < temp.length; i++) {
                    temp[i] = req.buffer[offset + i];
                }
                return temp;
            }
        } catch (IOException e) {
            return null;
        }

        return null;
    }

    public void deleteItem(long id) {
        byte[] key = makeKey(id);
        long crc64 = Utils.crc64Long(key);
        while (true) {
            synchronized (mCache) {
                if (!mCache.needReload) {
                    try {
                        // The cache is marked dirty, the slot's space is recorded as free and its
                        // index entry cleared. An IOException is swallowed, and the loop still
                        // exits.
                        mCache.isDirty = true;
                        mCache.insertFreeSpace(crc64);
                        mCache.clearIndexSlot(crc64);
                    } catch (IOException e) {
                        // So far, we discard this record(key + data);
                    }
                    break;
                }
            }
            try {
                Thread.sleep(10); // the reload swaps mCache: look again
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The thumbnail is removed even if no record was found.
        mPrivateThumbnailManager.deleteItem(id); // delete private thumb
    }

    public synchronized void addPrivateItemFromCamera(String filePath,
            String originalFilePath) {
        // The caption is the file name up to its first dot, so "IMG_1.x.jpg" gives "IMG_1". Size
        // and modified time come from the original file, with milliseconds divided down to
        // seconds.
        File originalFile = new File(originalFilePath);
        // Should store name, fileSize, dataModifiedInSec, mimeType
        String caption = originalFile.getName().split("\\.")[0];
        String fileSize = String.valueOf(originalFile.length());
        String dateModifiedInSec = String
                .valueOf(originalFile.lastModified() / 1000L);
        // The MIME type is fixed to JPEG on this path.
        String mimeType = "image/jpeg";

        ExifInterface exif = new ExifInterface();
        try {
            exif.readExif(originalFilePath);
        } catch (IOException e) {
            Log.e("Gallery/PrivateItemManager", "exif read fail", e);
        }

        String rotation;
        // Rotation comes from the EXIF orientation tag when present, otherwise "0"; a failed EXIF
        // read is only logged.
        if (exif.getTagIntValue(ExifInterface.TAG_ORIENTATION) != null)
            rotation = String.valueOf(ExifInterface
                    .getRotationForOrientationValue(exif
                            .getTagIntValue(ExifInterface.TAG_ORIENTATION)
                            .shortValue()));
        else
            rotation = "0";

        String item = filePath + LINK + caption + LINK + fileSize + LINK
                + dateModifiedInSec + LINK + mimeType + LINK + rotation;
        byte[] data = item.getBytes();
        // The id is incremented and saved under the id key before the record is written under the
        // new id. The method is synchronized, so two adds on the shared instance cannot take the
        // same id.
        mPrivateId++;
        updateId();
        insertItem(mPrivateId, data);
        // The thumbnail is built from the original file, which is deleted on the next line, so
        // this insert must come first.
        mPrivateThumbnailManager.insertPrivateItem(mPrivateId,  originalFilePath); // insert private thumb
        new File(originalFilePath).delete(); // delete the original file
        setNeedReload(true);
    }

    public synchronized void addPrivateItem(String privateItemFilePath,
            String privateItemFilePathInContentProvider, String[] projection) {
        // projection must hold caption, size, modified seconds, MIME type and rotation in that
        // order, matching the layout PrivateImage parses.
        String caption = projection[0];
        String fileSize = projection[1];
        String dateModifiedInSec = projection[2];
        String mimeType = projection[3];
        String rotation = projection[4];
        String item = privateItemFilePath + LINK + caption + LINK + fileSize
                + LINK + dateModifiedInSec + LINK + mimeType + LINK + rotation;
        byte[] data = item.getBytes();
        mPrivateId++;
        updateId();
        insertItem(mPrivateId, data);
        // The content-provider path must resolve to a LocalImage through the data manager, and its
        // file path feeds the thumbnail. Unlike the camera path, the source file is left in place.
        Path localImagePath = Path.fromString(privateItemFilePathInContentProvider);
        String originalFilePath = ((LocalImage) mDataManager
                .getMediaObject(localImagePath)).getFilePath();
        mPrivateThumbnailManager.insertPrivateItem(mPrivateId,
                originalFilePath); // insert private thumb
        setNeedReload(true);
    }

    private void insertItem(long id, byte[] data) {
        byte[] key = makeKey(id);
        long crc64 = Utils.crc64Long(key);

        // The value is the key bytes followed by the record, so lookups can confirm the key after
        // a CRC match.
        ByteBuffer byteBuffer = ByteBuffer.allocate(key.length + data.length);
        byteBuffer.put(key);
        byteBuffer.put(data);
        while (true) {
            synchronized (mCache) {
                if (!mCache.needReload) {
                    try {
                        mCache.isDirty = true;
                        mCache.insert(crc64, byteBuffer.array());
                    } catch (IOException e) {
                        // So far, we discard this record(key + data);
                    }
                    break;
                }
            }
            try {
                Thread.sleep(10); // the reload swaps mCache: look again
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void updateId() {
        byte[] key = makeIdKey();
        long crc64 = Utils.crc64Long(key);

        // Saves mPrivateId as decimal text after the id key, in the layout getIdFromCache reads
        // back.
        byte[] data = Integer.toString(mPrivateId).getBytes();
        ByteBuffer byteBuffer = ByteBuffer.allocate(key.length + data.length);
        byteBuffer.put(key);
        byteBuffer.put(data);
        while (true) {
            synchronized (mCache) {
                if (!mCache.needReload) {
                    try {
                        mCache.isDirty = true;
                        mCache.insert(crc64, byteBuffer.array());
                    } catch (IOException e) {
                        // So far, we discard this record(key + data);
                    }
                    break;
                }
            }
            try {
                Thread.sleep(10); // the reload swaps mCache: look again
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private class PrivateCacheFileObserver extends FileObserver {

        PrivateCacheFileObserver(String path) {
            super(path);
        }

        @Override
        public void onEvent(int event, String path) {
            // Only DELETE events are handled. Deleting the marker "private.optDone" reloads this
            // cache, and deleting "privatethumbcache.optDone" reloads the thumbnail cache.
            switch (event) {
            case FileObserver.DELETE:
                if (path.equals("private.optDone")) {
                    reloadBlobCache();
                } else if (path.equals("privatethumbcache.optDone")) {
                    mPrivateThumbnailManager.reloadBlobCache();
                }
                break;
            }
        }
    }

    private void reloadBlobCache() {
        synchronized (mCache) {
            // Runs only when the current cache is flagged. The replacement is opened with the same
            // settings and marked as not needing a reload, which lets the waiting loops proceed on
            // their next check.
            if (mCache.needReload) {
                mCache = CacheManager.getCache(mApplication
                        .getAndroidContext(), "private", 5000,
                        209715200,
                        7, true);
                mCache.needReload = false;
                try {
                    mCache.notifyAll();
                } catch (IllegalMonitorStateException e) {
                    // Don't do any thing, catch up the exception is enough.
                }
            }
        }
    }

    private static byte[] makeKey(long id) {
        // Keys are the decimal id text, so an item key never equals the text "private_id" used for
        // the id key.
        String idStr = id + "";
        return GalleryUtils.getBytes(idStr);
    }

    private static byte[] makeIdKey() {
        String idStr = "private_id";
        return GalleryUtils.getBytes(idStr);
    }

    /**
     * True when buffer starts with key; a buffer shorter than the key never matches.
     */
    private static boolean isSameKey(byte[] key, byte[] buffer) {
        int n = key.length;
        if (buffer.length < n)
            return false;
        for (int i = 0; i < n; i++)
            if (key[i] != buffer[i])
                return false;
        return true;
    }
}
