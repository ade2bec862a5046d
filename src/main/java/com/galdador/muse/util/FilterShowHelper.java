/*
 * shouldUseVersions returns true unconditionally, so versions are always used.
 */
package com.galdador.muse.util;

public class FilterShowHelper {
	
    public static final boolean shouldUseVersions() {
        return true;
    }

}
