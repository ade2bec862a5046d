/*
 * Replaces MediaExtractor in tests: setDataSource looks up a clip registered with addClip, and the
 * other methods walk that clip's frame array through mIndex. Frame i has sample time i times the
 * interval, and every read past the last frame returns -1, which marks the end of the stream.
 */
package com.galdador.muse.videothumbnail;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * Plays MediaExtractor over clips a test makes: one track of raw frames, every frame a sync
 * frame, at a fixed interval. Robolectric's own extractor has no sample times or seeking.
 */
@Implements(MediaExtractor.class)
public class ClipExtractorShadow {
    /**
     * Static, so clips outlive a test until cleared, as VideoTranscodeTest does in tearDown; each
     * value holds the format, the frames and the interval in microseconds, in that order.
     */
    static final HashMap<String, Object[]> CLIPS = new HashMap<String, Object[]>();

    private MediaFormat mFormat;
    private byte[][] mFrames;
    private long mIntervalUs;
    private int mIndex;

    /** Registers a clip under the path: its track format, frames and frame interval. */
    static void addClip(String path, MediaFormat format, byte[][] frames, long intervalUs) {
        CLIPS.put(path, new Object[] {format, frames, intervalUs});
    }

    @Implementation
    protected void setDataSource(String path) throws IOException {
        Object[] clip = CLIPS.get(path);
        // An unregistered path fails the way an unreadable source does, with an IOException.
        if (clip == null) throw new IOException("no clip at " + path);
        mFormat = (MediaFormat) clip[0];
        mFrames = (byte[][]) clip[1];
        mIntervalUs = (Long) clip[2];
    }

    @Implementation
    protected int getTrackCount() {
        // Before setDataSource there is no format, hence no tracks.
        return mFormat == null ? 0 : 1;
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return mFormat;
    }

    @Implementation
    protected void selectTrack(int index) {
        // Selecting restarts at the first frame; the index is ignored since there is only one
        // track.
        mIndex = 0;
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        // Moves to the nearest frame whatever the mode: with a 33333 µs interval, 100000 µs rounds
        // to frame 3; times past the end clamp to the frame count, where reads report -1.
        mIndex = (int) Math.min(Math.round((double) timeUs / mIntervalUs), mFrames.length);
    }

    @Implementation
    protected long getSampleTime() {
        // Past the last frame -1 marks the end of the stream.
        return mIndex < mFrames.length ? mIndex * mIntervalUs : -1;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (mIndex >= mFrames.length) return -1;
        // Writes the whole frame at the offset, so the buffer needs room for it.
        buffer.position(offset);
        buffer.put(mFrames[mIndex]);
        return mFrames[mIndex].length;
    }

    @Implementation
    protected boolean advance() {
        // Returns false once the index has moved past the last frame.
        mIndex++;
        return mIndex < mFrames.length;
    }

    @Implementation
    protected void release() {
    }
}
