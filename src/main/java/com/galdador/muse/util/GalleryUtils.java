/*
 * String helpers; getBytes always encodes as UTF-8, whatever the platform's default charset.
 */
package com.galdador.muse.util;

import java.nio.charset.StandardCharsets;

public class GalleryUtils {
    /**
     * The key bytes of a string, the same on every device.
     */
    public static byte[] getBytes(String in) {
        return in.getBytes(StandardCharsets.UTF_8);
    }
}
