/*
 * Base for media items that carry the fields of a MediaStore row; subclasses fill those fields
 * from a Cursor and choose the thumbnail play type and the video generator.
 */
package com.galdador.muse.data;

import android.database.Cursor;

/**
 * A media item with the fields of its MediaStore row.
 */
public abstract class LocalMediaItem extends MediaItem {
    public static final int TPT_NO_PLAY = 0;

    public int id;
    public String filePath;
    public String caption;
    public long fileSize;
    public long dateModifiedInSec;
    public String mimeType;
    public int thumbnailPlayType;

    public LocalMediaItem(Path path, long version) {
        super(path, version);
        // This runs inside the constructor, before any subclass field initializers, so the
        // overrides must not rely on those fields.
        initThumbnailPlayType();
        initVideoGenerator();
    }

    /** Reads the fields from the row; true when any changed. */
    protected abstract boolean updateFromCursor(Cursor cursor);

    protected abstract void initThumbnailPlayType();

    protected abstract void initVideoGenerator();
}
