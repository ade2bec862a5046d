/*
 * A GLSurfaceView subclass that only passes the context and the layout attributes on to its
 * parent, so it can be inflated from XML.
 */
package com.galdador.muse.ui;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * Stand-in for the gallery's OpenGL renderer: a plain GLSurfaceView that draws nothing of its own.
 */
public class GLRootView extends GLSurfaceView {
    public GLRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
