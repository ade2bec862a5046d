/*
 * Stubs: reading XMP returns null and writing returns false, touching neither stream nor file.
 */
package com.galdador.muse.util;

import com.adobe.xmp.XMPMeta;

import java.io.InputStream;

public class XmpUtilHelper {
    public static XMPMeta extractXMPMeta(final InputStream is) {
        return null;
    }
    
    public static boolean writeXMPMeta(String filePath, Object object) {
        return false;
    }
}
