/*
 * Cuts a time range out of a file's video track and transcodes it to a smaller AVC file.
 * transcode() seeks the extractor to a sync sample and decodes on the calling thread. It keeps
 * about one decoded frame per output frame interval, crops it, and posts it to the worker thread.
 * The worker downsizes it by an integer factor, feeds a hardware encoder and writes the encoded
 * samples through a MediaMuxer. Call init() before transcode() and deinit() afterwards; deinit()
 * needs the context that init() creates. The two threads share the volatile flags mIsPostWorkError
 * and isTranscodeEnd and signal each other through mLockDecoderthread.
 */
package com.galdador.muse.videothumbnail;

import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;

import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.nio.ByteBuffer;

public class MyVideoTranscode {
	private static final String TAG = "MyVideoTranscode";

	/**
	 * One decoded frame on its way to RESIZE_PROCESS. The frame is already cropped, so mFrameWidth
	 * and mFrameHeight are the cropped size, and each is divided by mFactor to get the encoder's
	 * size.
	 */
	class FrameProcessParameter {
		public byte [] raw;         // resize process + encoding
		public Integer mFlag;
		public Long mTimestamp;
		public int mFactor; //resize process
		public int mFrameWidth;
		public int mFrameHeight;
	}
	/**
	 * One downsized frame for ENCODE_MUX_PROCESS; mTime is still the source presentation time in
	 * microseconds and is rebased only when it is queued to the encoder.
	 */
	class EncodingParameter {  
		public ByteBuffer inbuffer;
		public int mflag;
		public long mTime;
	}
	/**
	 * Encoder and muxer state, touched only by the worker thread while transcoding and released by
	 * deinit() after that thread has been joined. The muxer and videoTrackIndex exist only after
	 * the encoder has reported its output format.
	 */
	class MuxerContext {
		MuxerContext(){
			mEncoder = null;
			muxer = null;
			videoFormat = null;
			mIsInitialized    = false;
		}
		public int videoTrackIndex;
		public MediaCodec mEncoder;
        public MediaMuxer muxer;
        public MediaFormat videoFormat;
        public ByteBuffer[] encoderinputBuffers; 
        public ByteBuffer[] encoderoutputBuffers;
        public boolean mIsInitialized;
	}
	
	/**
	 * Looper thread that handles messages one at a time in queue order, so each frame's resize and
	 * encode steps never overlap with another frame's.
	 */
	class   PostWorkThread extends Thread {
	    @Override 
	    public void   run() { 
	    	Looper.prepare();
	    	 // Built inside run() after Looper.prepare(), so the handler binds to this thread's
	    	 // looper; init() spins until this volatile field is non-null.
	    	 mPostworkHandler = new Handler(){
	    		@Override
	    		public void handleMessage(Message msg) {
	    			// After any error every later message is dropped, including TRANSCODE_END, and
	    			// transcode() learns of the failure from the flag alone.
	    			if(mIsPostWorkError) {
	    				 Log.e(TAG, "Drop message:"+msg+" due to error occur");
	    				 return;
	    			}
	    			switch (msg.what) {
	    				case RESIZE_PROCESS: 
	    					FrameProcessParameter f = (FrameProcessParameter)msg.obj;
	    					// resize frame according factor 
		    				int targetsize = (f.mFrameWidth / f.mFactor)*(f.mFrameHeight / f.mFactor);
		    				targetsize = (int) (targetsize*1.5);
		    				EncodingParameter e = new EncodingParameter();
		    				e.inbuffer = ByteBuffer.allocate(targetsize);
		                   	// The format comes from the decoder's output format, with unknown
		                   	// formats mapped to semi-planar, and the encoder is configured with
		                   	// the same value, so the bytes pass straight through.
		                   	if ( mDecodedFrameColorFormat == COLOR_FormatYUV420SemiPlanar )
			    	     		 mYuvProcess.downsizeYUV420SP(f.raw,e.inbuffer,f.mFrameWidth,f.mFrameHeight,f.mFrameWidth/f.mFactor,f.mFrameHeight/f.mFactor);
			    	    else 
			    	    		 mYuvProcess.downsizeYUV420P(f.raw,e.inbuffer,f.mFrameWidth,f.mFrameHeight,f.mFrameWidth/f.mFactor,f.mFrameHeight/f.mFactor);
		                   	 // The put() into the encoder's input buffer reads from position to
		                   	 // limit, so the whole allocated frame is exposed here.
		                   	 e.inbuffer.position(0);
		                   	 e.inbuffer.limit(0 + e.inbuffer.capacity());
							  
		                   	// The encoder is created with the first frame because its size depends
		                   	// on the cropped size, which is known only after the decoder reports
		                   	// its output format.
		                   	if ( !mMuxerCxt.mIsInitialized ) {
		                   		Log.i(TAG,"mMuxerCxt.mIsInitialized");
		            			try {
									mMuxerCxt.mEncoder = MediaCodec.createEncoderByType(ENCODE_TYPE);
								} catch (Exception exp) {
									exp.printStackTrace();
									Log.e(TAG,"Encoder configure Error");
									mIsPostWorkError   = true;
									// Leaves the switch without encoding this frame; the error
									// check after the switch then wakes transcode().
									break;
								}
		            			Log.i(TAG,"I am an Encoder "+mMuxerCxt.mEncoder.getName());
		            			// Encoders whose names start with OMX.google are refused, and this
		            			// counts as a failure of the whole transcode.
		            			if ( mMuxerCxt.mEncoder.getName().startsWith("OMX.google") ) {
		                			Log.e(TAG,"We do not want to use software encoder");
		                			mIsPostWorkError = true;
		                			break;
		            			}
		            			// mFrameWidth and mFrameHeight are always multiples of 16*factor
		            			// (see the crop step in transcode), so the encoder size is a
		            			// multiple of 16.
		            			mMuxerCxt.videoFormat = MediaFormat.createVideoFormat(ENCODE_TYPE,f.mFrameWidth/f.mFactor , f.mFrameHeight/f.mFactor);
		            			mMuxerCxt.videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, (int)mOutBitrate);
		            			mMuxerCxt.videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, (int)mOutFrameRate);
		            			mMuxerCxt.videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, mDecodedFrameColorFormat);
		            			// KEY_I_FRAME_INTERVAL is in seconds, so a key frame is requested
		            			// every 5 seconds.
		            			mMuxerCxt.videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);
		            			try {
		            				mMuxerCxt.mEncoder.configure(mMuxerCxt.videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
								} catch (Exception exp2) {
									exp2.printStackTrace();
									Log.e(TAG,"Encoder configure Error");
									mIsPostWorkError = true;
									break;
								}
		            			Log.i(TAG, "Encoder starting....."); 
		                		mMuxerCxt.mEncoder.start();
		            			// The buffer arrays are cached once; the output array is fetched
		            			// again on INFO_OUTPUT_BUFFERS_CHANGED.
		            			mMuxerCxt.encoderinputBuffers = mMuxerCxt.mEncoder.getInputBuffers();
		                		mMuxerCxt.encoderoutputBuffers = mMuxerCxt.mEncoder.getOutputBuffers();
		                		mMuxerCxt.mIsInitialized = true;
	                   		}
		                   	e.mflag = f.mFlag;
		                    e.mTime = f.mTimestamp;
		                    if ((f.mFlag & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
		                    	Log.i(TAG,"resize process:MediaCodec.BUFFER_FLAG_END_OF_STREAM");
		                   	}
		                   	// Appended to this thread's own queue, so ENCODE messages run in the
		                   	// same order as the RESIZE messages that produced them, even with more
		                   	// frames waiting in between.
		                   	mPostworkHandler.obtainMessage(ENCODE_MUX_PROCESS,e).sendToTarget();
		            		break;
	    				case ENCODE_MUX_PROCESS:	
	    					EncodingParameter m = (EncodingParameter)msg.obj;
	    					int eninIndex,enoutIndex;
	    					MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
	    					boolean isStreamEnd = false;
	    					boolean isenqueued = false;
		            		// Each message queues exactly one input buffer, guarded by isenqueued.
		            		// It drains encoder output while it waits for one, then until a dequeue
		            		// times out; after the end-of-stream frame, until the encoder's end flag.
		            		while(true) { 
		            			// query a input buffer
		            			if(!isenqueued) {
		            				// deinit() nulls the encoder after releasing it, and this
		            				// check turns a frame that arrives afterwards into an error.
		            				if(null == mMuxerCxt.mEncoder) {
		            					Log.e(TAG, "Encoder has released due to some errors, terminating transcode process");
		            					mIsPostWorkError = true;
		            					break;
		            				}
									// The timeout adapts: it grows by ADJUST on each miss and
									// shrinks by ADJUST on each success, never below ADJUST. There
									// is no upper limit here, so the loop keeps retrying, draining
									// output in between, until a buffer is free.
									eninIndex = mMuxerCxt.mEncoder.dequeueInputBuffer(mEncoderTimeout);
		            				if(eninIndex < 0) {
		            					//Encoder Time out
		            					mEncoderTimeout = mEncoderTimeout + (ADJUST);
		                        		Log.w(TAG,"input buffer is not available, Next Encoder Time out:"+mEncoderTimeout);
		                			} else {
		                			// reset EncoderTimeout
		                			mEncoderTimeout = mEncoderTimeout - (ADJUST);
		                			if(mEncoderTimeout < ADJUST) {
		                				mEncoderTimeout = ADJUST;
		                			}
		                			// fill data to this buffer
		                			mMuxerCxt.encoderinputBuffers[eninIndex].clear();
			                        mMuxerCxt.encoderinputBuffers[eninIndex].put(m.inbuffer);
			                        // Timestamps are rebased to the first extracted sample: with
			                        // mStartSampleTime 2000000, a frame at 2033333 is queued at
			                        // 33333, so the output starts near zero.
			                        mMuxerCxt.mEncoder.queueInputBuffer( eninIndex, 0, m.inbuffer.capacity(), m.mTime-mStartSampleTime, m.mflag );                 		
		               				// The end flag came from the decoder's last kept frame. Once
		               				// it is queued, this loop must run until the encoder returns
		               				// its own end-flagged buffer.
		               				if((m.mflag&MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
		               					Log.i(TAG, "Muxing MediaCodec.BUFFER_FLAG_END_OF_STREAM");
		                       			isStreamEnd = true;
		                       		}
		                       		isenqueued = true;
		                			}
		            			}
		            			// Uses the same adaptive timeout as the input side, so a slow
		            			// encoder makes both waits longer.
		            			enoutIndex = mMuxerCxt.mEncoder.dequeueOutputBuffer(info, mEncoderTimeout);
		            			if(enoutIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
		            				//Encoder Time out: go on while this frame or the encoder's end is to come
		                       		if(isStreamEnd || !isenqueued) {
		                       			continue;
		                       		}
		            				// Normal exit for a frame that is not the last: its input is
		            				// queued and the encoder has nothing more to give now.
		            				break;
		            			} else if(enoutIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
	                    			Log.i(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
	                    			mMuxerCxt.encoderoutputBuffers = mMuxerCxt.mEncoder.getOutputBuffers();
	                			} else if (enoutIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
	                				//should happen before receiving buffers, and only once
	                    			MediaFormat outputformat = mMuxerCxt.mEncoder.getOutputFormat();
	                    			Log.i(TAG, "output format:" + outputformat.getString(MediaFormat.KEY_MIME));
	                    	        try{
	                    				mMuxerCxt.muxer = new MediaMuxer(mMuxerout, 0);
	                    				mMuxerCxt.muxer.setOrientationHint(mOriginalOrientation);
	                    				mMuxerCxt.videoTrackIndex = mMuxerCxt.muxer.addTrack( outputformat );
	                    				mMuxerCxt.muxer.start();
	                    				Log.i(TAG, "Muxer starting....");
	                    	        }catch ( Exception e2 ){
	                    	        	e2.printStackTrace();
	                    	        	Log.e(TAG,"Initialize MediaMuxer Error");
	                    	        	mIsPostWorkError = true;
	                    	        	// The break ends the drain loop; the case's break then
	                    	        	// leaves the switch, and the check after the switch wakes
	                    	        	// transcode().
	                    	        	mMuxerCxt.mEncoder.stop();
	                		    		Log.e(TAG, "Encoder stopped due to MediaMuxer exception");
	                    	        	break;
	                    	        }
		            			} else {
		            				Log.i(TAG,"write one sample:"+info.presentationTimeUs);
		            				// Narrows the buffer to the encoded bytes that info describes
		            				// before the muxer reads it.
		            				mMuxerCxt.encoderoutputBuffers[enoutIndex].position(info.offset);
	                				mMuxerCxt.encoderoutputBuffers[enoutIndex].limit(info.offset + info.size);
	                				mMuxerCxt.muxer.writeSampleData(mMuxerCxt.videoTrackIndex, mMuxerCxt.encoderoutputBuffers[enoutIndex], info);
		                			mMuxerCxt.mEncoder.releaseOutputBuffer(enoutIndex,false);
		                			Log.i(TAG,"write one sample end:"+info.presentationTimeUs);
		                			// The muxer is not stopped here but in a separate
		                			// TRANSCODE_END message that runs after this one.
		                			if((info.flags&MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
		                       			Log.i(TAG, "Muxing end");
		                       			mPostworkHandler.obtainMessage(TRANSCODE_END).sendToTarget();
		                       			break;
		                			}
		            			}
		            		}
		            		break;
	    				case TRANSCODE_END:
	    					// Stopping the muxer completes the output file. isTranscodeEnd is set
	    					// before the notify, under the lock transcode() waits on, so the
	    					// wake-up cannot be missed.
	    					mMuxerCxt.muxer.stop();
	    					mMuxerCxt.mEncoder.stop();
	    					Log.i(TAG, "stop encoder and muxer due to EOF");
	    					isTranscodeEnd = true;
	    					synchronized(mLockDecoderthread) {
	    						mLockDecoderthread.notifyAll();
	    					}
	    				default:
	    					break;
	    			}
	    			// An error ends the work here: wake transcode(), which may be waiting for the end.
	    			if(mIsPostWorkError) {
	    				synchronized(mLockDecoderthread) {
	    					mLockDecoderthread.notifyAll();
	    				}
	    			}
	    		}  
	    	 };
	    	// Runs until deinit() quits this looper, which lets the join in deinit() return.
	    	Looper.loop();  
	    } 
	}
	private int mDecodedFrameWidth; // real frame width
	private int mDecodedFrameHeight;// real frame height
	/**
	 * Stride and slice height are the decoded buffer's real row length and row count, including
	 * padding; the crop step reads the frame using them.
	 */
	private int mDecodedFrameStride; //real frame stride
	private int mDecodedFrameSliceHeight; // real frame Slice Height
	private int mDecodedFrameColorFormat; // real frame color format
	private Rect mDecodedFrameCropRect; // real frame Crop Rect
	/**
	 * Width and height after cropping, multiples of 16*factor; these are the sizes passed to the
	 * worker.
	 */
	private int mCroppedWidth;
	private int mCroppedHeight;
	/**
	 * Rotation in degrees from the source metadata, 0 if it is absent or unreadable; it becomes
	 * the muxer's orientation hint.
	 */
	private int mOriginalOrientation;
	private long mOutBitrate;
	private long mOutFrameRate;
	
	/**
	 * Written by the worker thread and polled by init(), so it must be volatile.
	 */
	private volatile Handler mPostworkHandler;
	private PostWorkThread mPostWorkthread;// Post Process Buffer thread
	private Thread mMainThread; // Main Thread
	private MediaExtractor mExtractor ;
	private MediaCodec    mDecoder;
	private MuxerContext mMuxerCxt;
	private String mMuxerout;
	private final int RESIZE_PROCESS = 0;
	private final int ENCODE_MUX_PROCESS = 1;
	private final int TRANSCODE_END = 2;
	/**
	 * Dequeue timeouts are in microseconds, so this is 20 ms; transcode() replaces it with its
	 * timeout argument.
	 */
	private long CODEC_INITIAL_TIMEOUT = 20000L;
	/**
	 * Step in microseconds by which each adaptive timeout grows after a miss and shrinks after a
	 * success.
	 */
	private final long ADJUST = 1000L;
	private final String ENCODE_TYPE = "video/avc";
	private long mDecoderTimeout = CODEC_INITIAL_TIMEOUT;
	private long mEncoderTimeout = CODEC_INITIAL_TIMEOUT;
	private boolean mNeedCropped = false;
	private YUVResizeProcess mYuvProcess = null;
	/**
	 * Time of the sync sample the extractor actually landed on; it is subtracted from every
	 * encoder timestamp.
	 */
	private long    mStartSampleTime = 0;
	/**
	 * Time of the sample queued to the decoder with the end flag; decoded frames at or after it
	 * are treated as the last one.
	 */
	private long    mEndTimeStamp = -1L;
	/**
	 * Set by the worker when the muxer has stopped; transcode() waits on it.
	 */
	private volatile boolean isTranscodeEnd = false;
	private boolean isEnableDump = false;
	private boolean isCanceling = false;

	/**
	 * Monitor the worker notifies on completion or error and transcode() waits on.
	 */
	private Object  mLockDecoderthread = new Object();
	/**
	 * Set by the worker on any failure and read by both threads; once set, the worker drops
	 * messages and transcode() stops.
	 */
	private volatile boolean mIsPostWorkError =false;

	/**
	 * Reports whether any decoder, encoders skipped, lists the MIME type, compared
	 * case-insensitively; WMV is refused before the codec list is scanned.
	 */
	private boolean isTypesupported(String mime) {
		if (mime.equalsIgnoreCase("video/x-ms-wmv")){
			return false;
		}
		int codecsCount = MediaCodecList.getCodecCount();
		for (int i = 0; i < codecsCount; i++) {
			MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
			if (info.isEncoder()){
				continue;
			}
			String[] types = info.getSupportedTypes();
			for (int j = 0; j < types.length; j++){
				if (types[j].equalsIgnoreCase(mime)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Starts the worker and creates the extractor, muxer context and resize helper; it always
	 * returns 0.
	 */
	public long init() {
		mPostWorkthread = new PostWorkThread();
		mExtractor      = new MediaExtractor();
		mPostWorkthread.start();
		while ( mPostworkHandler == null ) Thread.yield(); // the worker's handler, for frames and deinit
		mMuxerCxt       = new MuxerContext();
		mYuvProcess     = new YUVResizeProcess();
		mMainThread     = Thread.currentThread();

		return 0;
	}
	
	/**
	 * Pending worker messages are removed and the worker's thread ends first, so no frame reaches
	 * the released encoder.
	 */
	public void deinit(long handle) {
		if ( mPostworkHandler != null  ) {
			mPostworkHandler.removeCallbacksAndMessages(null);
			// Quitting the looper ends Looper.loop() in the worker's run(), so the join below
			// returns.
			mPostworkHandler.getLooper().quit();
			try {
				mPostWorkthread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if ( mExtractor != null ) {
			mExtractor.release();
			mExtractor = null;
		}
		if ( mDecoder != null ) {
			mDecoder.release();
			mDecoder = null;
		}
		// mMuxerCxt is dereferenced without a check, so deinit() needs init() to have run.
		if ( mMuxerCxt.muxer != null ) {
			mMuxerCxt.muxer.release();
			mMuxerCxt.muxer = null;
		}
		if ( mMuxerCxt.mEncoder != null ) {
			mMuxerCxt.mEncoder.release();
			mMuxerCxt.mEncoder = null;
		}
		Log.i(TAG,"Release all resource" );
	}
	
	/**
	 * Only sets a flag. transcode() reads it after it queues the next decoder input and moves the
	 * end time to one output interval later: at 4000000 us and 30 fps the new end is 4033333.
	 */
	public void cancel(long handle) {
		Log.i(TAG, "cancel:"+mMuxerout);
		isCanceling = true;
	}
	
	/**
	 * Begin and end times go to seekTo() and are compared with sample times, both in microseconds.
	 * Returns 0 on success, Integer.MIN_VALUE for an unsupported or missing video track, and other
	 * negative codes for any other failure.
	 */
	public int transcode(long handle, String sourcePath, String targetPath, long srcWidth, long srcHeight,
			int factor,  long msBeginTime, long msEndTime, long bitRate, long frameRate, long timeout) {
		//initial extractor
		Log.d(TAG,"initial extractor:" );
		// This affects only the decoder output dequeue. mDecoderTimeout and mEncoderTimeout were
		// already set from the earlier value.
		CODEC_INITIAL_TIMEOUT = timeout;
		mOutBitrate = bitRate;
		mOutFrameRate = frameRate;
		// Output frame spacing in microseconds: 30 fps gives 33333. A frameRate of 0 throws
		// ArithmeticException here.
		long sampleInterval = (1000*1000L)/frameRate;
		mMuxerout = targetPath;
		MediaMetadataRetriever mr = new MediaMetadataRetriever();
		try {
			mr.setDataSource(sourcePath );
			// Missing rotation metadata gives null, parseInt throws, and the catch falls back to
			// 0.
			mOriginalOrientation = Integer.parseInt(mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
		} catch (Exception exp) {
			mOriginalOrientation = 0; 
			exp.printStackTrace();
			Log.e(TAG, "MediaMetadataRetriever error");
		}
		Log.i(TAG,"original Orientation:"+mOriginalOrientation);
		try { mr.release(); } catch (Exception exp) { Log.e(TAG, "MediaMetadataRetriever release error"); }
		try {
			mExtractor.setDataSource(sourcePath);
		} catch(Exception exp) {
			Log.e(TAG,"Extractor error");
			exp.printStackTrace();
			return -2147483647;
		}
		
		for ( int i = 0; i < mExtractor.getTrackCount(); i++ ) {
			MediaFormat format = mExtractor.getTrackFormat(i);  
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("video/")) {
            	if (!isTypesupported(mime)) {
            	Log.e(TAG, mime+" is not supported");
            		return Integer.MIN_VALUE; //unsupport format
            	}
            	//find video track
            	Log.i(TAG, "config decoder according to mime:" + mime);
            	try {
            		mExtractor.selectTrack(i);
            		// Seeking to the closest sync sample can land before or after msBeginTime;
            		// getSampleTime() then gives the actual start, or -1 if there is no sample.
            		mExtractor.seekTo(msBeginTime,MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            		mStartSampleTime = mExtractor.getSampleTime();
            		Log.i(TAG,"mStartSampleTime:"+mStartSampleTime+" msEndTime:"+msEndTime+" SampleTime:"+sampleInterval);      		
            	} catch (Exception exp2) {
            		Log.e(TAG,"This is damaged video track, skipping this video: "+(sourcePath==null?"":sourcePath));
            		return -2147483647;
         	   	}
            	if ( mStartSampleTime == -1 ){
            		Log.e(TAG,"This is a damaged video");
            		return -2147483647;
            	}

            	try {
            		mDecoder = MediaCodec.createDecoderByType(mime);
            		mDecoder.configure(format, null, null, 0);
            	} catch(Exception exp) {
            		Log.e(TAG,"Decoder config error");
            		exp.printStackTrace();
					return -2147483647;
            	}
            }            
        }
        // mDecoder is set only for a video track, so null means no video track was found.
        if ( mDecoder == null ) {
			Log.e(TAG,"This video file has no video track, stop transcoding");
			return Integer.MIN_VALUE; //unsupport format
        }

        // first sync frame is not before msEndTime, extend the end time by 5 seconds
        if ( (msEndTime - mStartSampleTime) < 1) {
        	Log.w(TAG,sourcePath+" must adjust msEndTime due to first I frame  sample time larger than msEndTime");
        	// With mStartSampleTime 10000000 and msEndTime 9000000, the end becomes 15000000.
        	msEndTime = mStartSampleTime+(5*1000*1000L);
        	Log.w(TAG,sourcePath+" msEndTime is :"+msEndTime);
         }
        
        //start decode
		mDecoder.start();
		Log.d(TAG, "start decoding.......");  
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        ByteBuffer[] decoderInputBuffers  = mDecoder.getInputBuffers();
        ByteBuffer[] decoderOutputBuffers = mDecoder.getOutputBuffers();
        long currentSampleTime;
        int  deinIndex;
        boolean isEof = false;
        int decodeFlags = 0;
		long nextSampleTime = mStartSampleTime;
		int deoutIndex = 0;
		int sampleSize ;
		while (true) { 
			// Decoder input buffer
            if(!isEof) {
				// The timeout grows 1000 us on each miss and shrinks on each success, never below
				// ADJUST. Starting from 20000 us, 81 misses in a row push it above 100000 and the
				// transcode fails.
				deinIndex = mDecoder.dequeueInputBuffer(mDecoderTimeout);
				if (deinIndex < 0) {
                    //Decoder Time out
                    mDecoderTimeout = mDecoderTimeout + ( ADJUST );
                    Log.w(TAG,"input buffer is not available, Next Decoder Time out:"+mDecoderTimeout);
                    if(mDecoderTimeout > 100000L) {
                    	Log.e(TAG,"Fail due to input buffer not available");
                    	mDecoder.stop();
                    	return -2147483646;
                    }
                    continue;
                }
				// reset DecoderTimeout
				mDecoderTimeout = mDecoderTimeout - ( ADJUST );
                if(mDecoderTimeout < ADJUST ) {
                    	mDecoderTimeout = ADJUST;
                }
				// fill data to this buffer
                decoderInputBuffers[deinIndex].clear();
                sampleSize = mExtractor.readSampleData(decoderInputBuffers[deinIndex], 0);  
                // The time is read before advance(), so it belongs to the sample just copied into
                // the buffer.
                currentSampleTime = mExtractor.getSampleTime();
                Log.v(TAG,"currentSampleTime:"+currentSampleTime);
                mExtractor.advance();
                // After advance(), a time of -1 means the sample just read was the last one, so it
                // carries the end flag.
                if(mExtractor.getSampleTime() == -1) {
                	isEof = true;
                }else {
                	isEof = false;
                }
				// The first sample at or after the end time is still decoded; it is sent with the
				// end flag, and its time becomes mEndTimeStamp.
				if ( currentSampleTime >= msEndTime || isEof ) {
					Log.i(TAG, "MediaCodec.BUFFER_FLAG_END_OF_STREAM:"+currentSampleTime);
					mEndTimeStamp = currentSampleTime;
					decodeFlags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
					isEof = true;
				}
				try {
					mDecoder.queueInputBuffer(deinIndex, 0, sampleSize, currentSampleTime, decodeFlags);
                } catch (Exception e ) {
                    e.printStackTrace();
                    Log.e(TAG,"Decoder Error");
                    return -2147483647;
            	}
				// Cancellation takes effect by shortening the range, so the normal end-of-stream
				// path still completes the file.
				if(isCanceling) {
					msEndTime = currentSampleTime+sampleInterval; 
					Log.i(TAG, "Task is canceled and change msEndTime as: "+msEndTime);
					isCanceling = false;
				}
			}
			// Checked on every pass, so a worker failure stops decoding without waiting for the
			// end of the stream.
			if(mIsPostWorkError) {
				Log.e(TAG,"Post Work Error");
				mDecoder.stop();
				return -2147483647;
			}
			try {
				// Output waits use the fixed timeout from the caller, unlike the adaptive input
				// timeout.
				deoutIndex = mDecoder.dequeueOutputBuffer(info, CODEC_INITIAL_TIMEOUT);
            } catch (Exception e ) {
                e.printStackTrace();
                Log.e(TAG,"Decoder Error");
                return -2147483647;
            }
			if(deoutIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
        		Log.i(TAG, "MediaCodec.INFO_TRY_AGAIN_LATER_Decoder");
        		continue;
        	} else if ( deoutIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED ) {
        		Log.i(TAG,"INFO_OUTPUT_BUFFERS_CHANGED");
            	decoderOutputBuffers = mDecoder.getOutputBuffers();
            	continue;
        	} else if ( deoutIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED ) {
        		//should happen before receiving buffers, and only once
            	final MediaFormat outputformat = mDecoder.getOutputFormat();
            	mDecodedFrameWidth = outputformat.getInteger(MediaFormat.KEY_WIDTH);
            	mDecodedFrameHeight = outputformat.getInteger(MediaFormat.KEY_HEIGHT);
            	// crop-*, stride and slice-height are read as-is from the decoder's output format;
            	// they describe the padded layout of each output buffer.
            	mDecodedFrameCropRect = new Rect(outputformat.getInteger("crop-left"), outputformat.getInteger("crop-top"), outputformat.getInteger("crop-right"), outputformat.getInteger("crop-bottom"));
            	mDecodedFrameStride = outputformat.getInteger("stride");
            	// A slice height of 0 is replaced with the frame height, so the crop step always
            	// has a row count.
            	if(0 != outputformat.getInteger("slice-height")) {
            		mDecodedFrameSliceHeight = outputformat.getInteger("slice-height");
            	}else {
            		Log.w(TAG, "Decoder output format invalid and set as mDecodedFrameHeight");
            		mDecodedFrameSliceHeight = mDecodedFrameHeight;
            	}
            	mDecodedFrameColorFormat = outputformat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
            	// Any format other than planar or semi-planar YUV 4:2:0 is treated as semi-planar
            	// for both cropping and encoding.
            	if(mDecodedFrameColorFormat != COLOR_FormatYUV420Planar && mDecodedFrameColorFormat != COLOR_FormatYUV420SemiPlanar){
                	Log.w(TAG,"This is QCT decoder color format and change to COLOR_FormatYUV420SemiPlanar :"+mDecodedFrameColorFormat);
                	mDecodedFrameColorFormat = COLOR_FormatYUV420SemiPlanar;
            	}
            	Log.i(TAG,"KEY_COLOR_FORMAT:"+mDecodedFrameColorFormat);
            	Log.i(TAG,"KEY_WIDTH:"+mDecodedFrameWidth);
            	Log.i(TAG,"KEY_HEIGHT:"+mDecodedFrameHeight);
            	Log.i(TAG,"stride:"+mDecodedFrameStride);
            	Log.i(TAG,"slice-heigh:"+mDecodedFrameSliceHeight);
            	Log.i(TAG,"crop-Rect:"+mDecodedFrameCropRect);
            	// A decoded size different from the caller's source size is treated as a decoder
            	// failure.
            	if ( (int)srcWidth != mDecodedFrameWidth || (int)srcHeight != mDecodedFrameHeight) {
            		Log.w(TAG,"This is hw codec error, the src resolution does not match with decoded frame resolution");
            		Log.e(TAG,"Decoder Error");
            		return -2147483647;
            	}
            	// crop the frame buffer when it is not 16*factor aligned or has padding
            	mCroppedWidth =  mDecodedFrameWidth;
            	mCroppedHeight = mDecodedFrameHeight;
            	// Cropping is needed when either side is not a multiple of 16*factor or the buffer
            	// has stride or slice padding. 1920x1080 with factor 2 gives 1080%32 = 24, so the
            	// frame is cropped to 1920x1056 and encoded at 960x528.
            	if( ( mDecodedFrameWidth%( 16*factor ) == 0 ) && ( mDecodedFrameHeight%( 16*factor ) == 0 ) && 
            				( mDecodedFrameWidth == mDecodedFrameStride ) && ( mDecodedFrameHeight ==mDecodedFrameSliceHeight )){
            	} else {
                	mNeedCropped      = true;
                	mCroppedWidth = mDecodedFrameWidth - (mDecodedFrameWidth%( 16*factor ));// factor * 16
                	mCroppedHeight = mDecodedFrameHeight - (mDecodedFrameHeight%( 16*factor ));// factor * 16
            	}
            	Log.i(TAG,"mCroppedWidth:"+mCroppedWidth);
            	Log.i(TAG,"mCroppedHeight:"+mCroppedHeight);
        		continue;
        	}
             // decoded result
           	decoderOutputBuffers[deoutIndex].position(info.offset);
           	decoderOutputBuffers[deoutIndex].limit(info.offset + info.size);
           	Log.i(TAG,"info.presentationTimeUs:"+info.presentationTimeUs);
           	Log.i(TAG,"info.flags:"+info.flags);
           	Log.i(TAG,"info.size:"+info.size);
           	if ( (isEof) && ((info.flags&MediaCodec.BUFFER_FLAG_END_OF_STREAM)!=0)
           			&& ( info.presentationTimeUs < mEndTimeStamp)  ) {
           		mDecoder.releaseOutputBuffer(deoutIndex, false);
				mDecoder.stop();
         		Log.e(TAG,"Decoder timestamp error");
         		return -2147483647;
           	}
           	if ( (isEof) && (info.presentationTimeUs >= mEndTimeStamp) )  {
           		// Marks the frame that reaches the end timestamp as the last, so the worker ends
           		// the stream even if the decoder sets its own end flag on a later buffer.
           		info.flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
           	}
           	// Post work start...
           	
			if ( (info.presentationTimeUs >= nextSampleTime) || (( info.flags&MediaCodec.BUFFER_FLAG_END_OF_STREAM ) != 0 ) ) {
           		FrameProcessParameter frame = new FrameProcessParameter();
           		// The bytes are copied because the decoder buffer is released right after this
           		// block, while the worker reads the frame later.
           		frame.raw = new byte[decoderOutputBuffers[deoutIndex].remaining()];
           		decoderOutputBuffers[deoutIndex].get(frame.raw);
           		nextSampleTime =  nextSampleTime + sampleInterval;
             	if ( mNeedCropped ) {
              		// crop decoded frame buffer
              		byte [] croppedOut = new byte[mCroppedWidth*mCroppedHeight*3/2];
        	     	if ( mDecodedFrameColorFormat == COLOR_FormatYUV420SemiPlanar )
        	     		 mYuvProcess.cropYUV420SP(frame.raw,croppedOut,mDecodedFrameStride,mDecodedFrameSliceHeight,mCroppedWidth,mCroppedHeight);
        	    	else 
        	    		 mYuvProcess.cropYUV420P(frame.raw,croppedOut,mDecodedFrameStride,mDecodedFrameSliceHeight,mCroppedWidth,mCroppedHeight);
           			frame.raw = croppedOut;
           		}
	           	frame.mFlag = info.flags;
           		frame.mTimestamp = info.presentationTimeUs;
	    		frame.mFactor = factor;
	    		frame.mFrameWidth = mCroppedWidth;
	    		frame.mFrameHeight = mCroppedHeight;
				// Skips posting after an error, since the worker would drop the message anyway.
				if (!mIsPostWorkError) {
					mPostworkHandler.obtainMessage(RESIZE_PROCESS, frame).sendToTarget();
				}
           	} 
           	mDecoder.releaseOutputBuffer(deoutIndex, false);
           	// Post work end...
           	if((info.flags&MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
           		Log.i(TAG,"decoding Stream End");
           		mDecoder.stop();
           		break;
			}
		}
        
        // Waits until the worker thread has stopped the muxer, so the output file is complete when
        // this returns 0, or until it has failed. Both are checked under the lock it notifies with.
        while( !isTranscodeEnd && !mIsPostWorkError ) {
        	try {
				synchronized(mLockDecoderthread) {
					Log.i(TAG,"LockDecoderthread.wait()");
					if( !isTranscodeEnd && !mIsPostWorkError ) mLockDecoderthread.wait();
				}//wait transcode thread complete
        	}catch( InterruptedException e ){
				e.printStackTrace();
			}
		}
        // The worker can fail after the end frame was posted, so the flag is checked again after
        // the wait.
        if(mIsPostWorkError) {
			Log.e(TAG,"Post Work Error");
			return -2147483647;
        }
        Log.i(TAG,"Transcoding End....");
    	return 0;
    }
}
