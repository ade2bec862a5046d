/*
 * Loads one MediaStore image row by id when constructed and keeps its fields. Thumbnails are
 * decoded from the file by power-of-two sampling and then scaled to the target size. Large images
 * open a region decoder on the file path. Both run as thread-pool jobs that check cancellation
 * once before they start.
 */
package com.galdador.muse.data;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.net.Uri;
import android.provider.MediaStore;

import com.galdador.muse.app.GalleryApp;
import com.galdador.muse.util.ThreadPool;

import java.io.IOException;

/**
 * An image of the MediaStore, read from its row.
 */
public class LocalImage extends LocalMediaItem {
    /**
     * The column order must match the indices read in updateFromCursor: _ID is 0 through HEIGHT at
     * 8.
     */
    static final String[] PROJECTION = {
            MediaStore.Images.ImageColumns._ID,
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.TITLE,
            MediaStore.Images.ImageColumns.SIZE,
            MediaStore.Images.ImageColumns.DATE_MODIFIED,
            MediaStore.Images.ImageColumns.MIME_TYPE,
            MediaStore.Images.ImageColumns.ORIENTATION,
            MediaStore.Images.ImageColumns.WIDTH,
            MediaStore.Images.ImageColumns.HEIGHT};

    public interface ImageEncryptedCallback {
        void onImageEncrypted(String encryptedFilePath, String dataPath);
    }

    private int mRotation;
    private int mWidth;
    private int mHeight;

    /**
     * Throws when the MediaStore has no image with the id.
     */
    public LocalImage(Path path, GalleryApp application, int id) {
        super(path, nextVersionNumber());
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = application.getAndroidContext().getContentResolver().query(uri,
                PROJECTION, "_id=?", new String[] {String.valueOf(id)}, null);
        if (cursor == null) throw new RuntimeException("cannot get cursor for: " + path);
        try {
            // A null cursor or missing row throws, so a constructed LocalImage always has its
            // fields set; the cursor is closed in every case.
            if (!cursor.moveToNext()) throw new RuntimeException("cannot find data for: " + path);
            updateFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }

    @Override
    protected boolean updateFromCursor(Cursor cursor) {
        id = cursor.getInt(0);
        filePath = cursor.getString(1);
        caption = cursor.getString(2);
        fileSize = cursor.getLong(3);
        dateModifiedInSec = cursor.getLong(4);
        mimeType = cursor.getString(5);
        mRotation = cursor.getInt(6);
        // Width and height come from the MediaStore row, not from decoding the file.
        mWidth = cursor.getInt(7);
        mHeight = cursor.getInt(8);
        return true;
    }

    public String getFilePath() {
        return filePath;
    }

    @Override
    public ThreadPool.Job<Bitmap> requestImage(final int type) {
        return new ThreadPool.Job<Bitmap>() {
            @Override
            public Bitmap run(ThreadPool.JobContext jc) {
                // The cancel check runs once; a decode already started runs to the end.
                return jc.isCancelled() ? null : decodeThumbnail(filePath, getTargetSize(type));
            }
        };
    }

    @Override
    public ThreadPool.Job<BitmapRegionDecoder> requestLargeImage() {
        return new ThreadPool.Job<BitmapRegionDecoder>() {
            @Override
            public BitmapRegionDecoder run(ThreadPool.JobContext jc) {
                try {
                    // Opened with shareable false; an unreadable file yields null rather than an
                    // exception.
                    return jc.isCancelled() ? null : BitmapRegionDecoder.newInstance(filePath, false);
                } catch (IOException e) {
                    return null;
                }
            }
        };
    }

    /**
     * Decodes the file with its longer side brought down to about targetSize; null when it
     * doesn't decode.
     */
    static Bitmap decodeThumbnail(String filePath, int targetSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A bounds-only pass reads the size without allocating pixels; a longer side of 0 or less
        // means no decodable image and returns null.
        BitmapFactory.decodeFile(filePath, options);
        int longer = Math.max(options.outWidth, options.outHeight);
        if (longer <= 0) return null;
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (longer / (options.inSampleSize * 2) >= targetSize) options.inSampleSize *= 2;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        // scaleDown then brings the sampled side to the target: a 1000x750 result becomes 640x480.
        return bitmap == null ? null : scaleDown(bitmap, targetSize);
    }

    /** The bitmap with its longer side brought down to targetSize, or itself when no longer. */
    static Bitmap scaleDown(Bitmap bitmap, int targetSize) {
        // A scale of 640 / 1000 = 0.64 on both sides keeps the aspect ratio; the new sizes are
        // rounded.
        float scale = (float) targetSize / Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (scale >= 1f) return bitmap;
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
    }

    @Override
    protected void initThumbnailPlayType() {
        // Images set the no-play type, and initVideoGenerator stays empty.
        thumbnailPlayType = TPT_NO_PLAY;
    }

    @Override
    protected void initVideoGenerator() {
    }

    @Override
    public int getRotation() {
        return mRotation;
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }
}
