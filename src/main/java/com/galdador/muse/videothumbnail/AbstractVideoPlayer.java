/*
 * Empty base type for video players; MediaItem.getVideoPlayer returns it, or null for images.
 */
package com.galdador.muse.videothumbnail;

public abstract class AbstractVideoPlayer {
}
