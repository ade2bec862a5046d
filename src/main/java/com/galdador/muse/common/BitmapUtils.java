/*
 * Answers whether a MIME type is one the region decoder reads, ignoring case; null gives false.
 */
package com.galdador.muse.common;

public class BitmapUtils {
    /**
     * BitmapRegionDecoder reads JPEG, PNG and WebP only.
     */
    public static boolean isSupportedByRegionDecoder(String mimeType) {
        if (mimeType == null) return false;
        // Lowercased first, so "IMAGE/PNG" also matches.
        mimeType = mimeType.toLowerCase();
        return mimeType.equals("image/jpeg") || mimeType.equals("image/png")
                || mimeType.equals("image/webp");
    }
}
