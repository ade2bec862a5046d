/*
 * Declares the contracts for a windowed thumbnail source: an active slot range, a check that
 * static thumbnails are ready, per-index entries that yield a playable item, and a stage context.
 */
package com.galdador.muse.videothumbnail;

import com.galdador.muse.app.AbstractGalleryActivity;
import com.galdador.muse.data.MediaItem;

public interface VideoThumbnailSourceWindow {
    int getActiveStart();
    int getActiveEnd();
    boolean isAllActiveSlotsStaticThumbnailReady();
    DataEntry getThumbnailEntryAt(int index);

    public static interface DataEntry {
        public MediaItem getPlayItem();
    }

    public static interface StageContext {
        public boolean isStageChanging();
        public AbstractGalleryActivity getGalleryActivity();
    }
}
