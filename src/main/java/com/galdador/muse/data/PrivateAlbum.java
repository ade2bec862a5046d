/*
 * Rebuilds the album's item list on each call. It probes every id from 0 up to the manager's
 * current id and asks the DataManager for the private image object of each id that still has a
 * record, so items come out in ascending id order.
 */
package com.galdador.muse.data;

import com.galdador.muse.app.GalleryApp;

import java.util.ArrayList;

/**
 * The private album: the images whose records PrivateItemManager still holds, oldest first.
 */
public class PrivateAlbum extends MediaObject {
    private final GalleryApp mApplication;

    public PrivateAlbum(GalleryApp application, Path path) {
        super(path, nextVersionNumber());
        mApplication = application;
    }

    public ArrayList<MediaItem> getMediaItems() {
        PrivateItemManager manager = mApplication.getPrivateItemManager();
        DataManager dataManager = mApplication.getDataManager();
        ArrayList<MediaItem> items = new ArrayList<MediaItem>();
        // The bound is inclusive, so the current id itself is also checked.
        for (int id = 0; id <= manager.getId(); id++) {
            if (manager.getPrivateItem(id) != null) {
                items.add((MediaItem) dataManager.getMediaObject(PrivateImage.ITEM_PATH.getChild(id)));
            }
        }
        return items;
    }
}
