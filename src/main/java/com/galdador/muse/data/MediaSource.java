/*
 * A source owns one path prefix, the first segment of its Paths, and builds the objects for the
 * paths under it; by default it finds no path for a URI.
 */
package com.galdador.muse.data;

import android.net.Uri;

/**
 * Creates the media objects of the paths under one prefix.
 */
public abstract class MediaSource {
    private final String mPrefix;

    protected MediaSource(String prefix) {
        mPrefix = prefix;
    }

    public String getPrefix() {
        return mPrefix;
    }

    public abstract MediaObject createMediaObject(Path path);

    /** The path of the object behind a content URI, or null when this source has none. */
    public Path findPathByUri(Uri uri, String type) {
        return null;
    }
}
