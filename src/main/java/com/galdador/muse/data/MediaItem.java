/*
 * Base for single images and videos: subclasses supply the jobs that decode thumbnails and region
 * decoders, and the pixel size. The crypto-aware overloads fall back to the plain ones, so only
 * items that handle encrypted files need to override them. Rotation defaults to 0, and the
 * thumbnail size depends on the type.
 */
package com.galdador.muse.data;

import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;

import com.galdador.muse.util.CryptoServiceManager;
import com.galdador.muse.util.ThreadPool;
import com.galdador.muse.videothumbnail.AbstractVideoPlayer;

public abstract class MediaItem extends MediaObject {
    public static final int TYPE_THUMBNAIL = 1;
    public static final int TYPE_MICROTHUMBNAIL = 2;

    private static final int THUMBNAIL_TARGET_SIZE = 640;
    private static final int MICROTHUMBNAIL_TARGET_SIZE = 200;

    public MediaItem(Path path, long version) {
        super(path, version);
    }

    /** The longer side, in pixels, of a thumbnail of the type. */
    public static int getTargetSize(int type) {
        // Any type other than TYPE_MICROTHUMBNAIL, unknown ones included, gets 640; the
        // microthumbnail gets 200.
        return type == TYPE_MICROTHUMBNAIL ? MICROTHUMBNAIL_TARGET_SIZE : THUMBNAIL_TARGET_SIZE;
    }

    public abstract ThreadPool.Job<Bitmap> requestImage(int type);

    public ThreadPool.Job<Bitmap> requestImage(int type, CryptoServiceManager cryptoService) {
        return requestImage(type);
    }

    public abstract ThreadPool.Job<BitmapRegionDecoder> requestLargeImage();

    public ThreadPool.Job<BitmapRegionDecoder> requestLargeImage(
            CryptoServiceManager cryptoService) {
        return requestLargeImage();
    }

    public int getRotation() {
        return 0;
    }

    public abstract int getWidth();

    public abstract int getHeight();

    /** Images have no player. */
    public AbstractVideoPlayer getVideoPlayer() {
        return null;
    }
}
