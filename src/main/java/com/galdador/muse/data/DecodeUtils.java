/*
 * Small decode helpers for thread-pool jobs: each checks the job's cancel flag once before
 * starting, so a cancel after that point doesn't stop the decode.
 */
package com.galdador.muse.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.util.Log;

import com.galdador.muse.util.ThreadPool.JobContext;

import java.io.IOException;
import java.io.InputStream;

public class DecodeUtils {
    private static final String TAG = "Gallery/DecodeUtils";

    /** Null when the job is cancelled or the bytes don't decode. */
    public static Bitmap decode(JobContext jc, byte[] bytes, BitmapFactory.Options options) {
        if (jc.isCancelled()) return null;
        // decodeByteArray yields null for bytes it can't decode.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    /** Null when the job is cancelled or the stream is no image the region decoder reads. */
    public static BitmapRegionDecoder createBitmapRegionDecoder(JobContext jc, InputStream is,
            boolean shareable) {
        try {
            if (jc.isCancelled()) return null;
            return BitmapRegionDecoder.newInstance(is, shareable);
        } catch (IOException e) {
            // IOException is logged and turned into null, so callers only test for null.
            Log.w(TAG, "requestCreateBitmapRegionDecoder: " + e);
            return null;
        }
    }
}
