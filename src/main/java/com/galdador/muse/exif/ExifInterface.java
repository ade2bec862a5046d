/*
 * A thin wrapper over the platform ExifInterface: readExif opens the file, and getTagIntValue maps
 * the one supported tag id to the platform's attribute name before reading it. A static helper
 * turns orientation codes into degrees.
 */
package com.galdador.muse.exif;

import java.io.IOException;

/**
 * Reads the EXIF tags of a file through the platform's ExifInterface.
 */
public class ExifInterface {
    public static final int TAG_ORIENTATION = 0x0112;

    private android.media.ExifInterface mExif;

    public void readExif(String inFileName) throws IOException {
        // If the file can't be read, this throws IOException and leaves any earlier reading in
        // place.
        mExif = new android.media.ExifInterface(inFileName);
    }

    /**
     * Returns null when no file was read, the tag is unknown here or absent from the file.
     */
    public Integer getTagIntValue(int tagId) {
        String name = null;
        if (tagId == TAG_ORIENTATION) name = android.media.ExifInterface.TAG_ORIENTATION;
        // Checking getAttribute first tells an absent tag apart from a stored 0, since
        // getAttributeInt returns the default 0 when the tag is absent.
        if (mExif == null || name == null || mExif.getAttribute(name) == null) return null;
        return mExif.getAttributeInt(name, 0);
    }

    /**
     * Degrees of clockwise rotation for an orientation value: 6 gives 90, 3 gives 180, 8 gives
     * 270, and any other value 0.
     */
    public static int getRotationForOrientationValue(short orientation) {
        switch (orientation) {
        case android.media.ExifInterface.ORIENTATION_ROTATE_90:
            return 90;
        case android.media.ExifInterface.ORIENTATION_ROTATE_180:
            return 180;
        case android.media.ExifInterface.ORIENTATION_ROTATE_270:
            return 270;
        default:
            return 0;
        }
    }
}
