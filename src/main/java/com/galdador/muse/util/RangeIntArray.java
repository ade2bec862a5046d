/*
 * Wraps an int array so that index min maps to slot 0; max is ignored.
 */
package com.galdador.muse.util;

public class RangeIntArray {
    private int[] mData;
    private int mOffset;

    public RangeIntArray(int[] data, int min, int max) {
        mData = data;
        mOffset = min;
    }

    public int get(int index) {
        return mData[index - mOffset];
    }
}
