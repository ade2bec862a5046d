/*
 * Previews a cropped image, read from a fixed temporary file, as wallpaper and lets the user
 * switch how it is laid out before applying it. The chooser fragment calls modeChange,
 * setWallpaper or cancelClick. modeChange rescales the source into mBitmap and passes it, with the
 * mode and screen size, to the sample view. Setting the wallpaper captures what the sample view
 * shows in a thread-pool job. The job's outcome comes back as message 1 (success) or 2 (failure)
 * to a handler that closes the progress dialog and finishes. onDestroy recycles the bitmaps and
 * deletes the temporary file.
 */
package com.galdador.muse.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.galdador.muse.R;
import com.galdador.muse.ui.SampleView;
import com.galdador.muse.ui.WallpaperChooserFragment;
import com.galdador.muse.util.Future;
import com.galdador.muse.util.FutureListener;
import com.galdador.muse.util.ThreadPool;

import java.io.File;
import java.io.IOException;

public class PreviewWallpaper extends Activity implements WallpaperChooserFragment.onPreviewModeClickListener {

    private static final String TAG = "PreviewWallpaper";
    private SampleView mView;
    private Handler mMainHandler;
    /**
     * Layout modes numbered 1 to 5, shared with the sample view and the chooser callbacks. CENTER
     * is the starting mode.
     */
    private final int REPEAT = 1;
    private final int STRETCH = REPEAT + 1;
    private final int FIT_LONGEST = STRETCH + 1;
    private final int FIT_SHORTEST = FIT_LONGEST + 1;
    private final int CENTER = FIT_SHORTEST + 1;
    private Bitmap mBitmap;
    private Bitmap mBackground;
    private int mScreenWidth, mScreenHeight;
    private float mBmpWidth, mBmpHeight;
    /**
     * Upper bound, in pixels, for the side of a fitted bitmap that follows the aspect ratio. The
     * side taken from the screen is not clamped.
     */
    private final float BITMAP_MAX = 4 * 1024;
    private ProgressDialog mProgressDialog;
    Future<Intent> mSetWallpaperTask;

    /**
     * Must already hold a decodable image when the activity starts, since onCreate reads its width
     * and height straight after decoding.
     */
    public static final String CROPPED_BITMAP_PATH = Environment.getExternalStorageDirectory() + "/.tmp/" + "tmpBitmap";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preview_wallpaper);

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        mBitmap = BitmapFactory.decodeFile(CROPPED_BITMAP_PATH, opts);
        // mBackground keeps the unscaled source that every mode rescales from, while mBitmap holds
        // what the current mode shows. They start as the same object.
        mBackground = mBitmap;

        mBmpWidth = mBackground.getWidth();
        mBmpHeight = mBackground.getHeight();

        mView = (SampleView) findViewById(R.id.samapleview);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mScreenWidth = metrics.widthPixels;
        mScreenHeight = metrics.heightPixels;

        // Starts in CENTER mode with the unscaled bitmap, which matches what setScaledBitmap gives
        // for that mode.
        mView.setParam(mBitmap, CENTER, mScreenWidth, mScreenHeight);

        WallpaperChooserFragment fragmentView = (WallpaperChooserFragment) getFragmentManager().findFragmentById(
                R.id.top_fragment);
        fragmentView.setListener(this);
        fragmentView.setButtonWidth(mScreenWidth / 2);

        // Created on the main thread, so handleMessage runs there. The job's outcome is routed
        // here so the dialog, toast and finish run on the UI thread.
        mMainHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                case 1:
                    dismissProgressDialogIfShown();
                    setResult(Activity.RESULT_OK);
                    finish();
                    break;
                case 2:
                    dismissProgressDialogIfShown();
                    Toast.makeText(PreviewWallpaper.this, PreviewWallpaper.this.getString(R.string.couldnt_crop), Toast.LENGTH_LONG).show();
                    PreviewWallpaper.this.finish();
                    break;
                default:
                    break;
                }
            }
        };
    }

    @Override
    protected void onDestroy() {
        mBitmap.recycle();
        mBackground.recycle();
        // Removes the temporary source image once the preview is gone; a failure is only logged.
        try {
            File file = new File(CROPPED_BITMAP_PATH);
            file.delete();
        } catch (Exception e) {
            Log.w(TAG, "cannot delete file: " + CROPPED_BITMAP_PATH, e);
        }
        super.onDestroy();
    }

    private void dismissProgressDialogIfShown() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * REPEAT and CENTER reuse the source as it is and leave placement to the sample view. STRETCH
     * scales to exactly the screen size, ignoring aspect ratio. The two fit modes keep the ratio
     * through getFittedBitmap. An unknown mode leaves mBitmap unchanged.
     */
    private void setScaledBitmap(int mode) {
        switch (mode) {
        case REPEAT:
            mBitmap = mBackground;
            break;

        case STRETCH:
            mBitmap = Bitmap.createScaledBitmap(mBackground, mScreenWidth, mScreenHeight, true);
            break;

        case FIT_LONGEST:
            mBitmap = getFittedBitmap(mode);
            break;

        case FIT_SHORTEST:
            mBitmap = getFittedBitmap(mode);
            break;

        case CENTER:
            mBitmap = mBackground;
            break;

        default:
            break;
        }
    }

    private void onSetWallpaperClick() {
        // Indeterminate and not cancelable, so it stays up until the handler dismisses it.
        mProgressDialog = ProgressDialog.show(PreviewWallpaper.this, null,
                getString(R.string.wallpaper_set), true, false);
        FutureListener<Intent> setWallpaperListener = new FutureListener<Intent>() {
            public void onFutureDone(Future<Intent> future) {
                mSetWallpaperTask = null;
                // A null Intent is the job's failure signal and maps to message 2; any non-null
                // Intent maps to message 1.
                Intent resultIntent = future.get();
                if (resultIntent == null) {
                    mMainHandler.sendEmptyMessage(2);
                } else {
                    Log.v(TAG, "SaveTask:onFutureDone:send complete message");
                    mMainHandler.sendEmptyMessage(1);
                }
            }
        };

        // request
        GalleryApp galleryApp = (GalleryApp) getApplication();
        ThreadPool threadPool = galleryApp.getThreadPool();
        // The handle is held while the job runs and cleared by the listener when it completes.
        mSetWallpaperTask = threadPool.submit(new SetWallpaper(), setWallpaperListener);
    }

    private class SetWallpaper implements ThreadPool.Job<Intent> {

        private Intent result = null;

        public Intent run(ThreadPool.JobContext jc) {
            // The drawing cache must be enabled before getDrawingCache. It captures the view as
            // currently drawn, so the chosen mode is what becomes the wallpaper. The copy is ours
            // to recycle; the cache stays the view's own.
            if (!mView.isDrawingCacheEnabled()) {
                mView.setDrawingCacheEnabled(true);
            }
            Bitmap tmp = mView.getDrawingCache().copy(Bitmap.Config.ARGB_8888, false);
            try {
                WallpaperManager.getInstance(PreviewWallpaper.this).setBitmap(tmp);
                // The empty Intent only marks success; nothing reads its contents.
                result = new Intent();

            } catch (IOException e) {
                Log.e(TAG, "Fail to set wallpaper", e);
                result = null;
            } finally {
                tmp.recycle();
            }

            return result;
        }

    }

    /**
     * Scales the source and keeps its aspect ratio. FIT_LONGEST matches the screen's longer side
     * and FIT_SHORTEST the shorter one; the other side follows the ratio, capped at BITMAP_MAX.
     * For a 1080x1920 screen and a 2000x1000 image, FIT_LONGEST gives 3840x1920 (rate 1.92) and
     * FIT_SHORTEST gives 1080x540 (rate 0.54). A 4000x1000 image under FIT_LONGEST would need 7680
     * wide and is clamped to 4096x1920. Any other mode returns null.
     */
    private Bitmap getFittedBitmap(int mode) {
        Bitmap tmp = null;
        float wRate;
        float hRate;
        float baseLength;

        // A landscape or square screen treats its width as the longer side.
        if (mScreenWidth >= mScreenHeight)
            switch (mode) {
            case FIT_LONGEST:
                baseLength = mScreenWidth;
                wRate = baseLength / mBmpWidth;
                tmp = Bitmap.createScaledBitmap(mBackground, (int) baseLength,
                        (int) (mBmpHeight * wRate > BITMAP_MAX ? BITMAP_MAX : (mBmpHeight * wRate)), true);

                break;

            case FIT_SHORTEST:
                baseLength = mScreenHeight;
                hRate = baseLength / mBmpHeight;
                tmp = Bitmap.createScaledBitmap(mBackground,
                        (int) (mBmpWidth * hRate > BITMAP_MAX ? BITMAP_MAX : (mBmpWidth * hRate)), (int) baseLength,
                        true);
                break;

            default:
                break;
            }

        else {// screen.width<screen.height
            // A portrait screen treats its height as the longer side.
            switch (mode) {
            case FIT_LONGEST:
                baseLength = mScreenHeight;
                hRate = baseLength / mBmpHeight;

                tmp = Bitmap.createScaledBitmap(mBackground,
                        (int) (mBmpWidth * hRate > BITMAP_MAX ? BITMAP_MAX : (mBmpWidth * hRate)), (int) baseLength,
                        true);

                break;
            case FIT_SHORTEST:
                baseLength = mScreenWidth;
                wRate = baseLength / mBmpWidth;
                tmp = Bitmap.createScaledBitmap(mBackground, (int) baseLength, (int) (mBmpHeight
                        * wRate > BITMAP_MAX ? BITMAP_MAX : (mBmpHeight * wRate)), true);
                break;

            default:
                break;
            }
        }

        return tmp;
    }

    /**
     * Called by the chooser fragment; invalidate redraws the sample view with the new bitmap and
     * mode.
     */
    public void modeChange(int mode) {
        setScaledBitmap(mode);
        mView.setParam(mBitmap, mode, mScreenWidth, mScreenHeight);
        mView.invalidate();
    }

    /**
     * Requests a redraw first, then starts the job, which captures whatever the sample view has
     * drawn.
     */
    public void setWallpaper() {
        mView.invalidate();
        onSetWallpaperClick();
    }

    /**
     * Cancel path from the chooser: the caller receives RESULT_CANCELED.
     */
    public void cancelClick() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private View.OnClickListener mCancelListener = new View.OnClickListener() {
        public void onClick(View v) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    };

}
