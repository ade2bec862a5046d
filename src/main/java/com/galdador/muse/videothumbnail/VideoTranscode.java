/*
 * Static wrapper that logs each request and forwards it to one shared MyVideoTranscode instance.
 * Call init before cancel, transcodeAdv or deinit, because each of them uses that instance, and
 * deinit clears it again. The codec timeout is shared static state that persists across calls.
 */
package com.galdador.muse.videothumbnail;

import android.util.Log;

public final class VideoTranscode {
    private static MyVideoTranscode myVideoTranscodeIns;
    // use incremental timeout
    private static long CODEC_INITIAL_TIMEOUT = 20 * 1000;
    public static void cancel(long userID) {
        Log.i("TRANSCODER","cancel");
        myVideoTranscodeIns.cancel(userID);
    }
    public static int transcodeAdv(long userID,String sourcePath,String targetPath,long width,long height, long msBeginTime,long msEndTime,long targetKBitrate,long targetFps) {
        Log.i("TRANSCODER","sourcePath:" + sourcePath);
        Log.i("TRANSCODER","targetPath:" + targetPath);
        Log.i("TRANSCODER","msBeginTime:" + msBeginTime);
        Log.i("TRANSCODER","msEndTime:" + msEndTime);
        Log.i("TRANSCODER","bitRate:" + targetKBitrate);
        Log.i("TRANSCODER","frameRate:" + targetFps);
        Log.i("TRANSCODER","srcWidth" + width);
        Log.i("TRANSCODER","srcHeight:" +height);
        int resolutionFactor;
        // The factor is 3 when the smaller side is at least 480, so 1280x720 gives 720 and factor
        // 3, while 640x360 gives factor 1.
        long smallerSide = width < height ? width : height;
        if(smallerSide >= 480){
            resolutionFactor = 3;
        }else {
            resolutionFactor = 1;
        }
        Log.i("TRANSCODER","factor:" +resolutionFactor);
        // The requested bitrate is tripled before it is passed on, so 1000 becomes 3000.
        targetKBitrate = targetKBitrate * 3;
        // Begin and end times are multiplied by 1000 when passed on, so 1500 ms is sent as
        // 1500000.
        int retVal = myVideoTranscodeIns.transcode(userID,sourcePath,targetPath,width,height,resolutionFactor,msBeginTime*1000,msEndTime*1000,targetKBitrate,targetFps,CODEC_INITIAL_TIMEOUT);
        // Only this result code raises the timeout, by 10 seconds each time it occurs; the current
        // call still returns the code unchanged.
        if (retVal == -2147483646) {
            // Increase the timeout value for subsequent calls
            CODEC_INITIAL_TIMEOUT += 10 * 1000;
            Log.i("TRANSCODER","change time out as :" +CODEC_INITIAL_TIMEOUT);
        }
        return retVal;
    }
    public static long  init() {
        myVideoTranscodeIns = new MyVideoTranscode();
        myVideoTranscodeIns.init();
        Log.i("TRANSCODER","init");
        return 0;
    }
    public static void  deinit(long userID) {
        myVideoTranscodeIns.deinit(userID);
        myVideoTranscodeIns = null;
        Log.i("TRANSCODER","deinit");
    }
}
