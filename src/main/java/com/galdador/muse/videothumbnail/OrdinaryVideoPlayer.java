/*
 * A concrete video player type that adds nothing to its empty base.
 */
package com.galdador.muse.videothumbnail;

public class OrdinaryVideoPlayer extends AbstractVideoPlayer {
}
