/*
 * Stores a reference point, converting its integer coordinates to floats.
 */
package com.galdador.muse.ui;

public class RelativePosition {
    
    private float mReferenceX;
    private float mReferenceY;
    
    public void setReferencePosition(int x, int y) {
        mReferenceX = x;
        mReferenceY = y;
    }
}
