/*
 * Gives Robolectric's MediaCodec a canonical name: the constructor keeps the given name and, when
 * that name is a type, swaps in the first codec in MediaCodecList.ALL_CODECS of the same direction
 * that lists the type. For example an encoder made for "video/avc" in VideoTranscodeTest becomes
 * "c2.test.avc.encoder"; with no match the type string itself stays as the name.
 */
package com.galdador.muse.videothumbnail;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

import java.util.Arrays;

/**
 * Robolectric's MediaCodec has no canonical name, which a codec made by type takes from the
 * codec list: this one names it after the first listed codec of that type and direction.
 */
@Implements(MediaCodec.class)
public class NamedCodecShadow extends ShadowMediaCodec {
    private String mName;

    @Override
    @Implementation
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        // The parent constructor runs first so Robolectric's own codec state is set up.
        super.__constructor__(name, nameIsType, encoder);
        mName = name;
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (nameIsType && info.isEncoder() == encoder
                    && Arrays.asList(info.getSupportedTypes()).contains(name)) {
                mName = info.getName();
                break;
            }
        }
    }

    @Implementation
    protected String getCanonicalName() {
        return mName;
    }
}
