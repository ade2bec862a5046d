/*
 * A one-method callback with no arguments and no result.
 */
package com.galdador.muse.data;

public interface ContentListener {
    void onContentDirty();
}
