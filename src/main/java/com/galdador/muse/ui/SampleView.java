/*
 * Draws a bitmap over a black background in a mode chosen by setParam, which also supplies the
 * bitmap and the size of the drawing area. onDraw reads those fields, so setParam must supply a
 * non-null bitmap before drawing in modes 1, 3, 4 and 5.
 */
package com.galdador.muse.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;
import android.view.View;

// a customized view that draws a bitmap in one of several modes
public class SampleView extends View {
    
    private final String LOGTAG = "SampleView";
    
    // defined mode of view
    private int mViewMode = 0;
    
    private final int REPEAT = 1;
    private final int STRETCH = 2;
    private final int FIT_LONGEST = 3;
    private final int FIT_SHORTEST = 4;
    private final int CENTER = 5;
    
    private int mScreenWidth;
    private int mScreenHeight;
    
    private Paint mPaint;
    private Bitmap mBitmap;
    
    public SampleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        mPaint = new Paint();
    }
    
    public void setParam(Bitmap bmap, int drawMode, int width, int height) {
        mBitmap = bmap;
        mViewMode = drawMode;
        mScreenWidth = width;
        mScreenHeight = height;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // background is BLACK
        canvas.drawColor(Color.BLACK);
        
        mPaint.setAntiAlias(true);
        
        // smooth edges and filtered bitmap scaling
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        
        switch (mViewMode) {
            case REPEAT:
                
                // Tiles from the top-left corner in bitmap-sized steps. A 1080-wide area and a
                // 400-wide bitmap draw columns at 0, 400 and 800, and the last one is clipped.
                for (int i = 0; i < mScreenWidth; i += mBitmap.getWidth()) {
                    for (int j = 0; j < mScreenHeight; j += mBitmap.getHeight()) {
                        canvas.drawBitmap(mBitmap, i, j, mPaint);
                    }
                }
                
                break;
            
            case FIT_LONGEST:
            case FIT_SHORTEST:
                
                // Centers the bitmap unscaled using integer division. A 1080x1920 area and a
                // 400x600 bitmap give offsets 340 and 660; a bitmap larger than the area gets
                // negative offsets and is cropped on both sides.
                int xOriginal = mScreenWidth / 2 - mBitmap.getWidth() / 2;
                int yOriginal = mScreenHeight / 2 - mBitmap.getHeight() / 2;
                
                canvas.drawBitmap(mBitmap, xOriginal, yOriginal, mPaint);
                
                break;
            
            case CENTER:
                
                canvas.drawBitmap(mBitmap, mScreenWidth / 2 - mBitmap.getWidth() / 2, mScreenHeight / 2
                        - mBitmap.getHeight() / 2, mPaint);
                
                break;
            
            // STRETCH and mode 0 land here and draw the bitmap unscaled at the origin, skipping
            // the draw when no bitmap is set.
            default:
                
                if (mBitmap != null) {
                    canvas.drawBitmap(mBitmap, 0, 0, mPaint);
                }
                
                break;
        }

    }
}
