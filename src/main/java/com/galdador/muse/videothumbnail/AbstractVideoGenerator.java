/*
 * Base for video generators run per item and type; subclasses poll shouldCancel, which reports the
 * current thread's interrupt flag.
 */
package com.galdador.muse.videothumbnail;

import com.galdador.muse.data.LocalMediaItem;

public abstract class AbstractVideoGenerator {
    public int videoState[] = { 0, 0 };
    public String videoPath[] = { null, null };

    public abstract int generate(final LocalMediaItem item, final int type);

    public abstract void onCancelRequested(LocalMediaItem item, int type);

    protected boolean shouldCancel() {
        return Thread.currentThread().isInterrupted();
    }
}
