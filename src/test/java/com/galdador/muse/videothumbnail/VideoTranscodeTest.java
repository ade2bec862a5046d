/*
 * Tests VideoTranscode and YUVResizeProcess on fake codecs. setUp lists codecs for
 * ShadowMediaCodecList and registers a Robolectric decoder and encoder for video/avc: the decoder
 * copies raw frames and reports a 640x480 semi-planar layout, and the encoder records each frame
 * it gets and the format it was configured with. Clips come from ClipExtractorShadow and codec
 * names from NamedCodecShadow. VideoTranscode.init in setUp and deinit(1) in tearDown bracket
 * every test, and tearDown checks that no PostWorkThread is still alive.
 */
package com.galdador.muse.videothumbnail;

import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ClipExtractorShadow.class, NamedCodecShadow.class})
public class VideoTranscodeTest {
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;
    // YUV 4:2:0 size: a full luma plane plus chroma at a quarter of it twice, 640 × 480 × 3 / 2 =
    // 460800 bytes.
    private static final int FRAME_SIZE = WIDTH * HEIGHT * 3 / 2;
    // Frame interval in microseconds, handed to ClipExtractorShadow.
    private static final long INTERVAL_US = 33333;

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /** What reached the encoder: each input frame, and the format it was configured with. */
    private final List<byte[]> mEncoded = Collections.synchronizedList(new ArrayList<byte[]>());
    // Set from the encoder's onConfigured, so it holds the format the transcoder asked for.
    private MediaFormat mEncoderFormat;

    // Every listed codec advertises only the semi-planar color format.
    private static void addCodec(String name, String mime, boolean encoder) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(encoder)
                        .setColorFormats(new int[] {COLOR_FormatYUV420SemiPlanar}).build())
                .build());
    }

    @Before
    public void setUp() {
        addCodec("c2.test.avc.decoder", "video/avc", false);
        // Appears in the codec list only: no Robolectric decoder is registered for this type.
        addCodec("c2.test.wmv.decoder", "video/x-ms-wmv", false);
        addCodec("c2.test.avc.encoder", "video/avc", true);
        // the decoder hands the raw frames on, and reports the layout of a real one
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(FRAME_SIZE, FRAME_SIZE,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        // Passes each input frame through unchanged.
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, android.view.Surface surface,
                            android.media.MediaCrypto crypto, int flags) {
                        // Crop right and bottom are inclusive, and stride and slice height equal
                        // the frame size, so the reported frame has no padding.
                        format.setInteger("crop-left", 0);
                        format.setInteger("crop-top", 0);
                        format.setInteger("crop-right", WIDTH - 1);
                        format.setInteger("crop-bottom", HEIGHT - 1);
                        format.setInteger("stride", WIDTH);
                        format.setInteger("slice-height", HEIGHT);
                        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, COLOR_FormatYUV420SemiPlanar);
                    }
                }));
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(FRAME_SIZE, FRAME_SIZE,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        // Copying into an array keeps the recorded frame apart from the codec's
                        // buffer.
                        byte[] frame = new byte[in.remaining()];
                        in.get(frame);
                        mEncoded.add(frame);
                        out.put(frame);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, android.view.Surface surface,
                            android.media.MediaCrypto crypto, int flags) {
                        // Kept so the test can read the width, height and bit rate the encoder was
                        // given.
                        mEncoderFormat = format;
                    }
                }));
        VideoTranscode.init();
    }

    @After
    public void tearDown() {
        // Id 1 is the id every transcode in these tests uses.
        VideoTranscode.deinit(1);
        ClipExtractorShadow.CLIPS.clear();
        // deinit ends the worker's thread
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Scans every live thread for a leftover worker.
            assertFalse(thread instanceof MyVideoTranscode.PostWorkThread);
        }
    }

    /** Frame f's luma at (x, y) is (x + 2y + f) & 0x7f; chroma is 64 + f. */
    private static byte[][] frames(int count) {
        // Luma is masked to 0 to 127 so bytes compare equal to ints without sign trouble; for
        // example frame 2 at (3, 1) holds 3 + 2 + 2 = 7, and its chroma bytes hold 66.
        byte[][] frames = new byte[count][FRAME_SIZE];
        for (int f = 0; f < count; f++) {
            for (int y = 0; y < HEIGHT; y++) {
                for (int x = 0; x < WIDTH; x++) frames[f][y * WIDTH + x] = (byte) ((x + 2 * y + f) & 0x7f);
            }
            for (int i = WIDTH * HEIGHT; i < FRAME_SIZE; i++) frames[f][i] = (byte) (64 + f);
        }
        return frames;
    }

    private String clip(String name, String mime, int count) {
        String path = new File(mTemp.getRoot(), name).getPath();
        // Every clip is 640x480 at the same frame interval.
        ClipExtractorShadow.addClip(path, MediaFormat.createVideoFormat(mime, WIDTH, HEIGHT), frames(count), INTERVAL_US);
        return path;
    }

    @Test
    public void transcodeCropsDownsizesEncodesAndMuxes() throws Exception {
        String source = clip("clip.mp4", "video/avc", 5);
        File target = new File(mTemp.getRoot(), "out.mp4");
        // A return of 0 means the transcode finished.
        assertEquals(0, VideoTranscode.transcodeAdv(1, source, target.getPath(), WIDTH, HEIGHT, 0, 1000, 1000, 30));

        // 640x480, factor 3: cropped to 624x480 (multiples of 48), downsized to 208x160
        assertEquals(208, mEncoderFormat.getInteger(MediaFormat.KEY_WIDTH));
        // The height is 480 / 3 = 160.
        assertEquals(160, mEncoderFormat.getInteger(MediaFormat.KEY_HEIGHT));
        assertEquals(3000, mEncoderFormat.getInteger(MediaFormat.KEY_BIT_RATE));
        assertEquals(5, mEncoded.size());
        for (int f = 0; f < 5; f++) {
            byte[] frame = mEncoded.get(f);
            assertEquals(208 * 160 * 3 / 2, frame.length);
            for (int j = 0; j < 160; j++) {
                for (int i = 0; i < 208; i++) {
                    // Output pixel (i, j) comes from source pixel (3i, 3j) of a crop starting at
                    // the left edge, so it holds (3i + 6j + f) & 0x7f; for example (1, 1) in frame
                    // 0 is 9.
                    assertEquals((3 * i + 6 * j + f) & 0x7f, frame[j * 208 + i]);
                }
            }
            // The first chroma byte keeps the frame's value 64 + f.
            assertEquals(64 + f, frame[208 * 160]);
        }
        // The fake encoder emits frames unchanged, so the file holds 5 × 49920 = 249600 bytes.
        assertEquals(5 * 208 * 160 * 3 / 2, target.length());
    }

    @Test
    public void unsupportedClipsAndMismatchedSizesFail() throws Exception {
        String target = new File(mTemp.getRoot(), "out.mp4").getPath();
        // No codec lists video/mp4v-es, and the wmv type is listed without a decoder; both give
        // Integer.MIN_VALUE.
        assertEquals(Integer.MIN_VALUE, VideoTranscode.transcodeAdv(1, clip("a.mp4", "video/mp4v-es", 3),
                target, WIDTH, HEIGHT, 0, 1000, 1000, 30));
        assertEquals(Integer.MIN_VALUE, VideoTranscode.transcodeAdv(1, clip("b.wmv", "video/x-ms-wmv", 3),
                target, WIDTH, HEIGHT, 0, 1000, 1000, 30));
        // A requested 320x240 that does not match the clip's 640x480 gives -2147483647, one above
        // Integer.MIN_VALUE.
        assertEquals(-2147483647, VideoTranscode.transcodeAdv(1, clip("c.mp4", "video/avc", 3),
                target, 320, 240, 0, 1000, 1000, 30));
    }

    @Test
    public void aTargetThatCannotBeWrittenFails() throws Exception {
        String source = clip("clip.mp4", "video/avc", 2);
        String target = new File(mTemp.getRoot(), "missing/out.mp4").getPath();
        // Runs on its own thread so the timeout on get bounds a hang.
        FutureTask<Integer> transcode = new FutureTask<Integer>(() -> VideoTranscode.transcodeAdv(1,
                source, target, WIDTH, HEIGHT, 0, 1000, 1000, 30));
        new Thread(transcode).start();
        // A target whose folder is missing gives the same code as a mismatched size.
        assertEquals(-2147483647, (int) transcode.get(20, TimeUnit.SECONDS));
    }

    @Test
    public void cancelEndsOneFrameIntervalLaterWithACompleteFile() throws Exception {
        String source = clip("clip.mp4", "video/avc", 10);
        File target = new File(mTemp.getRoot(), "out.mp4");
        // Cancelling before the transcode starts still gives 0, with two of the ten frames
        // encoded.
        VideoTranscode.cancel(1);
        assertEquals(0, VideoTranscode.transcodeAdv(1, source, target.getPath(), WIDTH, HEIGHT, 0, 1000, 1000, 30));
        assertEquals(2, mEncoded.size());
        // Two frames of 49920 bytes, 99840 in all.
        assertEquals(2 * 208 * 160 * 3 / 2, target.length());
    }

    @Test
    public void cropAndDownsizeSmallFrames() {
        // The four buffers below are checked by hand with 4x4 and 8x2 frames.
        YUVResizeProcess process = new YUVResizeProcess();
        // 4x4 frames: luma 0..15, then chroma 100..107 (semi-planar UVUV.., planar UUUU VVVV)
        byte[] src = new byte[24];
        for (int i = 0; i < 16; i++) src[i] = (byte) i;
        for (int i = 0; i < 8; i++) src[16 + i] = (byte) (100 + i);

        byte[] cropped = new byte[6];
        // Keeps the top-left 2x2: luma 0, 1, 4, 5, then the first interleaved chroma pair 100 and
        // 101.
        process.cropYUV420SP(src, cropped, 4, 4, 2, 2);
        assertArrayEquals(new byte[] {0, 1, 4, 5, 100, 101}, cropped);
        process.cropYUV420P(src, cropped, 4, 4, 2, 2);
        // In planar layout the 2x2 U plane of the source starts at byte 16 and its V plane at byte
        // 20, so the crop takes U 100 and V 104.
        assertArrayEquals(new byte[] {0, 1, 4, 5, 100, 104}, cropped);

        // halved: luma takes every other pixel; the last 2x2 pixel's chroma wins
        ByteBuffer out = ByteBuffer.allocate(6);
        process.downsizeYUV420SP(src, out, 4, 4, 2, 2);
        // Luma comes from even rows and columns, 0, 2, 8 and 10; the chroma is the last
        // interleaved pair, 106 and 107.
        assertArrayEquals(new byte[] {0, 2, 8, 10, 106, 107}, out.array());
        out = ByteBuffer.allocate(6);
        process.downsizeYUV420P(src, out, 4, 4, 2, 2);
        // Planar chroma takes the last U byte, 103, and the last V byte, 107.
        assertArrayEquals(new byte[] {0, 2, 8, 10, 103, 107}, out.array());

        // 8x2 to 6x2: luma blends unsigned samples, a third of 120 and two of 136 giving 130
        byte[] wide = new byte[24];
        for (int i = 0; i < 16; i++) wide[i] = (byte) (i % 2 == 0 ? 120 : 136);
        out = ByteBuffer.allocate(18);
        process.downsizeYUV420SP(wide, out, 8, 2, 6, 2);
        // (120 + 2 × 136) / 3 = 392 / 3, which truncates to 130; reading 136 as the signed byte
        // -120 would give -40 instead.
        assertEquals((byte) 130, out.get(1));
        out = ByteBuffer.allocate(18);
        process.downsizeYUV420P(wide, out, 8, 2, 6, 2);
        assertEquals((byte) 130, out.get(1));
    }
}
