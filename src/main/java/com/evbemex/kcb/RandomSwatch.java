/*
 * A button that asks for random coloring: a click broadcasts color 0 with the COLOR_RANDOM tag
 * through ColorManager. It also listens to every broadcast and looks pressed in while the latest
 * one carries that tag. Its face is a light grey embossed rectangle with an icon that is rescaled
 * whenever the size changes.
 */
package com.evbemex.kcb;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.evbemex.keacoloringbook.R;

public class RandomSwatch extends View implements ColorManager.OnColorChangedListener {

    private Context mContext;
    private final Paint mPaint;
    private final MaskFilter mEmboss;
    private final MaskFilter mReverse;
    private final Rect mRect;
    private int mWidth;
    private int mHeight;
    private Bitmap mBmp;
    private boolean mSelected;

    public RandomSwatch(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;

        setSoundEffectsEnabled(false);

        setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                App.playSound(mContext, App.SOUND_GETPAINT);
                // The source passed here is the anonymous click listener, not the view itself.
                ColorManager.colorChanged(this, 0, ColorManager.COLOR_RANDOM);
            }
        });

        mPaint = new Paint();
        mPaint.setColor(0xFFEEEEEE);
        App.makeEmbossWork(this);
        mEmboss = new EmbossMaskFilter(new float[] { 1, 1, 1 }, 0.4f, 6, 3.5f);
        mReverse = new EmbossMaskFilter(new float[] { -1, -1, 1 }, 0.4f, 6, 3.5f);
        mRect = new Rect();

        ColorManager.addListener(this);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mWidth = w;
        mHeight = h;
        // The icon is scaled to w-8 by h-8 and then drawn into a rect inset 8 on each side, so it
        // shrinks again: a 64 by 64 view scales it to 56 by 56 and draws it into 48 by 48 at (8,
        // 8).
        mRect.set(8, 8, w - 8, h - 8);
        mBmp = App.getScaledBitmap(R.drawable.ic_random, w - 8, h - 8);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setMaskFilter(mSelected ? mReverse : mEmboss);
        canvas.drawRect(0, 0, mWidth, mHeight, mPaint);
        // mBmp is set only in onSizeChanged, so drawing depends on a size having been assigned
        // first.
        canvas.drawBitmap(mBmp, null, mRect, null);
    }

    @Override
	public void OnColorChanged(Object src, Integer clr, Integer n) {
        // Any tagged broadcast updates the look: a different tag clears the pressed state, and a
        // null tag is ignored.
        if (n != null) {
            mSelected = n == ColorManager.COLOR_RANDOM;
            invalidate();
		}
	}
}
