package com.evbemex.kcb;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;

import com.evbemex.keacoloringbook.R;

public class IndicatorButton extends SimpleButton {
	/**
	 * Indicator bitmap size in px before any rotation.
	 */
	private final int W_IND = 12;
	private final int H_IND = 23;
	private final Bitmap mBmpInd;
	private final Matrix mMat;

	public IndicatorButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		mBmpInd = App.getBitmap(R.drawable.ic_more);
		mMat = new Matrix();
	}

	/**
	 * Initializes the button to be the given size and sets the drawing
	 * transformation of the indicator appropriately.
	 * 
	 * @param w
	 *            the width of the button in pixels
	 * @param h
	 *            the height of the button in pixels
	 * @param vert
	 *            true to draw the indicator rotated by 90 degrees at the
	 *            bottom, false to draw it at the right edge
	 */
	public void init(int w, int h, boolean vert) {
		super.init(w, h);
		mMat.reset();
		if (vert) {
			mMat.setRotate(90);
			// The 90 degree rotation turns the 12x23 bitmap into 23x12 lying at negative x, which
			// is why H_IND is added to x. The y of mH - W_IND puts it on the bottom edge.
			mMat.postTranslate((mW + H_IND) / 2, mH - W_IND);
		} else {
			// Right edge, vertically centred: with mH 60 the indicator spans y 18..41.
			mMat.setTranslate(mW - W_IND, (mH - H_IND) / 2);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Requires mBmp to be non-empty.
		canvas.drawBitmap(mBmp.get(mIndex), 0, 0, null);
		canvas.drawBitmap(mBmpInd, mMat, null);
	}

	public void useBitmap(Bitmap bmp) {
		if (!mBmp.isEmpty())
			mBmp.clear();
		// Replaces all states with one bitmap; resetting mIndex to 0 keeps mBmp.get(mIndex) in
		// range.
		mBmp.add(bmp);
		mIndex = 0;
		invalidate();
	}
}
