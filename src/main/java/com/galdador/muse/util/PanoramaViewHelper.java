/*
 * Lifecycle hooks and showPanorama all have empty bodies, so every call does nothing and no
 * panorama is ever shown.
 */
package com.galdador.muse.util;

import android.app.Activity;
import android.net.Uri;

public class PanoramaViewHelper {
    public PanoramaViewHelper(Activity activity) {
    }

    public void onCreate() {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void showPanorama(Uri uri) {
    }
}
