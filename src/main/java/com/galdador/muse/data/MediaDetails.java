/*
 * Detail values of a media object, kept in a map sorted by index; adding at an index that is
 * already present replaces its earlier value.
 */
package com.galdador.muse.data;

import java.util.TreeMap;

/**
 * Details of a media object, by index.
 */
public class MediaDetails {
    public static final int INDEX_TITLE = 1;
    public static final int INDEX_DATETIME = 3;
    public static final int INDEX_SIZE = 5;

    private final TreeMap<Integer, Object> mDetails = new TreeMap<Integer, Object>();

    public void addDetail(int index, Object value) {
        mDetails.put(index, value);
    }

    /** The value at the index, or null when it was left out. */
    public Object getDetail(int index) {
        return mDetails.get(index);
    }
}
