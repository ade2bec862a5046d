/*
 * Checks the wallpaper preview. setUp writes a 100x50 red PNG where the activity reads its cropped
 * bitmap, starts the activity and records the screen size. Tests read SampleView's private mode
 * and bitmap by reflection to see how each mode button redraws. They also check the layout of the
 * mode and bottom buttons. Setting the wallpaper must pass a screen-wide bitmap to WallpaperShadow
 * and finish with RESULT_OK.
 */
package com.galdador.muse.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;

import com.galdador.muse.R;
import com.galdador.muse.ui.SampleView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PreviewWallpaperTest.WallpaperShadow.class)
public class PreviewWallpaperTest {
    /**
     * Robolectric's own WallpaperManager shadow names an SDK 36 class and can't load on SDK 35:
     * this one keeps the bitmap that is set.
     */
    @Implements(WallpaperManager.class)
    public static class WallpaperShadow {
        /**
         * Static, so the test can read what was set after the click; the setting test nulls it
         * first.
         */
        static Bitmap sBitmap;

        @Implementation
        protected void setBitmap(Bitmap bitmap) {
            // The copy keeps the pixels readable even if the caller recycles its own bitmap
            // afterwards.
            sBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        }
    }

    private PreviewWallpaper mActivity;
    private int mScreenWidth;
    private int mScreenHeight;

    @Before
    public void setUp() throws Exception {
        File file = new File(PreviewWallpaper.CROPPED_BITMAP_PATH);
        file.getParentFile().mkdirs();
        // The source is twice as wide as it is high, which the fit modes' expected sizes rely on.
        Bitmap source = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        mActivity = Robolectric.buildActivity(PreviewWallpaper.class).setup().get();
        mScreenWidth = mActivity.getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = mActivity.getResources().getDisplayMetrics().heightPixels;
    }

    private Object sampleField(String name) throws Exception {
        Field field = SampleView.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(mActivity.findViewById(R.id.samapleview));
    }

    private void assertMode(int mode, int width, int height) throws Exception {
        // mode is boxed to Integer, so it equals the field's boxed value.
        assertEquals(mode, sampleField("mViewMode"));
        Bitmap bitmap = (Bitmap) sampleField("mBitmap");
        assertEquals(width, bitmap.getWidth());
        assertEquals(height, bitmap.getHeight());
    }

    @Test
    public void opensCenteredAndEachModeButtonRedraws() throws Exception {
        assertTrue(mScreenHeight > mScreenWidth);
        // The preview opens in mode 5, which draws the bitmap at its own 100x50 size; repeat (1)
        // keeps that size too.
        assertMode(5, 100, 50);
        mActivity.findViewById(R.id.mode_repeat).performClick();
        assertMode(1, 100, 50);
        mActivity.findViewById(R.id.mode_stretch).performClick();
        // Stretch scales the bitmap to the whole screen.
        assertMode(2, mScreenWidth, mScreenHeight);
        // portrait: FIT_LONGEST matches the height, FIT_SHORTEST the width
        mActivity.findViewById(R.id.mode_fit_longest).performClick();
        // Scales by screen height / 50: a 1920-high screen gives a factor of 38.4, so 3840 x 1920.
        // The float cast keeps the fraction until the product is truncated.
        assertMode(3, (int) (100 * ((float) mScreenHeight / 50)), mScreenHeight);
        mActivity.findViewById(R.id.mode_fit_shortest).performClick();
        // Scales by width / 100, so the height is half the width, with integer division dropping
        // an odd half pixel.
        assertMode(4, mScreenWidth, mScreenWidth / 2);
        mActivity.findViewById(R.id.mode_center).performClick();
        assertMode(5, 100, 50);
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp")
    public void centerButtonCanBeReachedWholeOnAPhone() throws Exception {
        // Idling lets layout run, so getWidth returns laid-out sizes.
        shadowOf(Looper.getMainLooper()).idle();
        View center = mActivity.findViewById(R.id.mode_center);
        int width = center.getWidth();
        center.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // The laid-out width equals the unconstrained measure, so the button is not squeezed.
        assertEquals(center.getMeasuredWidth(), width);
        // on the screen already, or scrolled onto it by the container that holds it
        center.requestRectangleOnScreen(new Rect(0, 0, width, center.getHeight()), true);
        int[] at = new int[2];
        center.getLocationOnScreen(at);
        // After the request, the button's whole width lies inside the screen.
        assertTrue(at[0] >= 0 && at[0] + width <= mScreenWidth);
        // Switching to repeat first means only the click on center can bring mode 5 back.
        mActivity.findViewById(R.id.mode_repeat).performClick();
        center.performClick();
        assertMode(5, 100, 50);
    }

    @Test
    public void buttonWidthIsHalfTheScreen() {
        shadowOf(Looper.getMainLooper()).idle();
        // Set and cancel each take half the screen width, truncated when the width is odd.
        assertEquals(mScreenWidth / 2, mActivity.findViewById(R.id.set_wallpaper_button).getWidth());
        assertEquals(mScreenWidth / 2, mActivity.findViewById(R.id.cancel_button).getWidth());
    }

    @Test
    public void setWallpaperSetsTheBitmapAndFinishesOk() throws Exception {
        WallpaperShadow.sBitmap = null;
        mActivity.findViewById(R.id.set_wallpaper_button).performClick();
        // Setting the wallpaper finishes the activity asynchronously, so the looper is pumped for
        // up to 10 s.
        long deadline = System.currentTimeMillis() + 10000;
        while (!mActivity.isFinishing() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
        // The bitmap handed to the wallpaper manager is as wide as the screen.
        assertEquals(mScreenWidth, WallpaperShadow.sBitmap.getWidth());
        // the view's own cache is left whole for its next draw
        assertFalse(mActivity.findViewById(R.id.samapleview).getDrawingCache().isRecycled());
    }

    @Test
    public void cancelFinishesCanceled() {
        mActivity.findViewById(R.id.cancel_button).performClick();
        assertTrue(mActivity.isFinishing());
        // Cancel finishes at once, with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(mActivity).getResultCode());
    }
}
