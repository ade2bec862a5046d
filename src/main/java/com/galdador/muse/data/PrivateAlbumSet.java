/*
 * Wraps the one private album as an album set; index 0 is the only valid sub-set index, and any
 * other index throws IndexOutOfBoundsException.
 */
package com.galdador.muse.data;

import com.galdador.muse.app.GalleryApp;

/**
 * The set of private albums, which holds the one private album.
 */
public class PrivateAlbumSet extends MediaObject {
    private final PrivateAlbum mAlbum;

    public PrivateAlbumSet(Path path, GalleryApp application, PrivateAlbum album) {
        super(path, nextVersionNumber());
        mAlbum = album;
    }

    public PrivateAlbum getSubMediaSet(int index) {
        if (index != 0) throw new IndexOutOfBoundsException("index: " + index);
        return mAlbum;
    }
}
