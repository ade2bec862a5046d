/*
 * Routes a path to the MediaSource registered for its prefix and lets that source build the media
 * object; the private and local sources are registered at construction.
 */
package com.galdador.muse.data;

import android.util.Log;

import com.galdador.muse.app.GalleryApp;

import java.util.HashMap;

/**
 * Finds the media object of a path through the source its prefix names.
 */
public class DataManager {
    private static final String TAG = "Gallery/DataManager";

    private final HashMap<String, MediaSource> mSourceMap = new HashMap<String, MediaSource>();

    public DataManager(GalleryApp application) {
        addSource(new PrivateSource(application));
        addSource(new LocalSource(application));
    }

    private void addSource(MediaSource source) {
        // Keyed by prefix, so a later source with the same prefix replaces an earlier one.
        mSourceMap.put(source.getPrefix(), source);
    }

    public MediaObject getMediaObject(String s) {
        // The string is parsed with Path.fromString first.
        return getMediaObject(Path.fromString(s));
    }

    /**
     * Null when no source has the path's prefix; a source throws on a path it doesn't know.
     */
    public MediaObject getMediaObject(Path path) {
        MediaSource source = mSourceMap.get(path.getPrefix());
        if (source == null) {
            Log.w(TAG, "cannot find media source for path: " + path);
            return null;
        }
        return source.createMediaObject(path);
    }
}
