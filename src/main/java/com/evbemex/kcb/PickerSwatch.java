/*
 * Shows one swatch holding the latest non-zero color broadcast by another source, and opens an HSL
 * picker dialog when clicked. The dialog is created on the first click and reused after that. The
 * swatch is drawn with a raised emboss, or pressed in when the latest broadcast was tagged
 * COLOR_PICKED.
 */
package com.evbemex.kcb;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PickerSwatch extends View implements ColorManager.OnColorChangedListener {

    private Context mContext;
    private final Paint mPaint;
    private final MaskFilter mEmboss;
    private final MaskFilter mReverse;
    private int mWidth;
    private int mHeight;
    private int mColor;
    private boolean mSelected;
    private HSLPickerDialog mHSLPicker;

    public PickerSwatch(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;

        // The system click sound is turned off because onClick plays its own sound.
        setSoundEffectsEnabled(false);

        setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                App.playSound(mContext, App.SOUND_GETPAINT);
                if (mHSLPicker == null) {
                    mHSLPicker = new HSLPickerDialog(getContext());
                }
                mHSLPicker.show();
                mHSLPicker.setColor(mColor);
            }
        });

        mPaint = new Paint();
        App.makeEmbossWork(this);
        mEmboss = new EmbossMaskFilter(new float[] { 1, 1, 1 }, 0.4f, 6, 3.5f);
        mReverse = new EmbossMaskFilter(new float[] { -1, -1, 1 }, 0.4f, 6, 3.5f);

        // Starts white until a color is broadcast.
        mColor = 0xFFFFFFFF;
        
        ColorManager.addListener(this);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The size is cached so onDraw can fill the whole view.
        mWidth = w;
        mHeight = h;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setColor(mColor);
        mPaint.setMaskFilter(mSelected ? mReverse : mEmboss);
        canvas.drawRect(0, 0, mWidth, mHeight, mPaint);
    }    

    @Override
	public void OnColorChanged(Object src, Integer clr, Integer n) {
        if (src != this && clr != null) {
            mSelected = n == ColorManager.COLOR_PICKED;
            // A color of 0, as RandomSwatch sends, keeps the shown color while still updating the
            // pressed state.
            if (clr != 0)
                mColor = clr;
            invalidate();
		}
	}
}
