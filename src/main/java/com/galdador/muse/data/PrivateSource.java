/*
 * Maps private-album paths to media objects, and content URIs back to item paths. Path patterns
 * for the set, the album and numbered items choose which object to build, and an item's number
 * becomes the PrivateImage id. URIs under the app's files directory that end in a number become
 * children of the item path.
 */
package com.galdador.muse.data;

import android.util.Log;
import android.content.ContentUris;
import android.content.UriMatcher;
import android.net.Uri;

import com.galdador.muse.app.GalleryApp;

class PrivateSource extends MediaSource {
    GalleryApp mApplication;
    private final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private PathMatcher mMatcher;

    public PrivateSource(GalleryApp application) {
        super("private");
        mApplication = application;
        mMatcher = new PathMatcher();
        mMatcher.add("/private/set", 0);
        mMatcher.add("/private/album", 1);
        mMatcher.add("/private/image/item/*", 2);
        mUriMatcher.addURI("media", "/data/data/com.galdador.muse/files", 1);
        mUriMatcher.addURI("media", "/data/data/com.galdador.muse/files" + "/#",
                2);
    }

    @Override
    public MediaObject createMediaObject(Path path) {
        switch (mMatcher.match(path)) {
        case 0:
            // The set wraps the album fetched from the data manager, so building a set also builds
            // or reuses the album object.
            PrivateAlbum privateAlbum = (PrivateAlbum) mApplication.getDataManager().getMediaObject("/private/album");
            return new PrivateAlbumSet(path, mApplication, privateAlbum);
        case 1:
            return new PrivateAlbum(mApplication, path);
        case 2:
            // The wildcard segment, read as an int, is the record id: "/private/image/item/5"
            // gives 5.
            int id = mMatcher.getIntVar(0);
            return new PrivateImage(path, mApplication, id);
        }
        // Any path matching no pattern is an error.
        throw new RuntimeException("bad path: " + path);
    }

    @Override
    public Path findPathByUri(Uri uri, String type) {
        Path result = null;
        try {
            switch (mUriMatcher.match(uri)) {
            case 2:
                long id = ContentUris.parseId(uri);
                // Negative ids yield null, and a malformed number is caught below, logged, and
                // also yields null.
                if (id < 0) {
                    return null;
                }
                result = PrivateImage.ITEM_PATH.getChild(id);
                break;
            default:
                break;
            }
        } catch (NumberFormatException e) {
            Log.w("PrivateSource", "uri: " + uri.toString(), e);
        }
        return result;
    }
}
