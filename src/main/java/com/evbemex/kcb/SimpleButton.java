/*
 * Base for buttons drawn from bitmaps. It keeps a list of faces, each scaled to the fixed size
 * given to init, and draws the one at mIndex at the top-left corner. Subclasses must call init
 * before addBitmapRes, because scaling reads mW and mH, and must add at least one face before the
 * first draw.
 */
package com.evbemex.kcb;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class SimpleButton extends View {

    protected ArrayList<Bitmap> mBmp;
    protected int mW;
    protected int mH;
    protected int mIndex;

    public SimpleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBmp = new ArrayList<Bitmap>();
        setClickable(true);
        setSoundEffectsEnabled(false);
    }

    public void init(int w, int h) {
        mW = w;
        mH = h;
        // Measure specs are ignored, so this request is what makes onMeasure report the new size.
        requestLayout();
    }

    protected void addBitmapRes(int id) {  
        Bitmap bmp = App.getScaledBitmap(id, mW, mH);
        mBmp.add(bmp);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // mIndex starts at 0 and is not range-checked here.
        canvas.drawBitmap(mBmp.get(mIndex), 0, 0, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(mW, mH);
    }
    
    public int getBitmapCount() {
        return mBmp.size();
    }
    
    public Bitmap getBitmap(int n) {
        return mBmp.get(n);
    }
}
