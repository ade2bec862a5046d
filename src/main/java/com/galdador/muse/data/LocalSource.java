/*
 * Source for the "local" prefix: one pattern maps image item paths to LocalImage objects, and the
 * numeric last segment is passed on as the MediaStore id.
 */
package com.galdador.muse.data;

import com.galdador.muse.app.GalleryApp;

/**
 * Resolves "/local/image/item/<id>" to the MediaStore image with that id.
 */
class LocalSource extends MediaSource {
    private static final int LOCAL_IMAGE_ITEM = 0;

    private final GalleryApp mApplication;
    private final PathMatcher mMatcher = new PathMatcher();

    LocalSource(GalleryApp application) {
        super("local");
        mApplication = application;
        mMatcher.add("/local/image/item/*", LOCAL_IMAGE_ITEM);
    }

    @Override
    public synchronized MediaObject createMediaObject(Path path) {
        // match fills the matcher's variables that getIntVar then reads, so both calls stay under
        // this method's lock; a non-numeric id throws NumberFormatException.
        if (mMatcher.match(path) == LOCAL_IMAGE_ITEM) {
            return new LocalImage(path, mApplication, mMatcher.getIntVar(0));
        }
        throw new RuntimeException("bad path: " + path);
    }
}
