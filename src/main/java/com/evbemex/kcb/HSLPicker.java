/*
 * Draws a fixed-size color picker with three vertical gradient bars and two swatches, and turns
 * touches into a color choice. Touching a bar maps the touch height to a 0..1 value for one of the
 * three entries in mHSL, then changeHSL recolors the new swatch and redraws. The bars are
 * repainted against the current mHSL, so the middle and right gradients follow the chosen hue.
 * Touching a swatch reports to ColorManager: the old one with a null color, the new one with its
 * current color. setColor loads both swatches and mHSL; until it is called, mHSL is all zeros.
 */
package com.evbemex.kcb;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.evbemex.keacoloringbook.R;

public class HSLPicker extends View {
	// widths
	private static final int W_PICK = 90;
	private static final int W_TOT = 440;
	/**
	 * W_BAR is 60 and DX_BAR is 100, so the bars start at x 30, 130 and 230, each 60 wide with a
	 * 40 pixel gap between them.
	 */
	private static final int W_BAR = W_PICK * 2 / 3;
	private static final int DX_BAR = W_PICK + W_PICK / 9;
	private static final int X_BAR_HUE = W_PICK / 3;
	private static final int X_BAR_LIGHT = X_BAR_HUE + DX_BAR;
	private static final int X_BAR_SAT = X_BAR_LIGHT + DX_BAR;

	// heights
	private static final int H_PICK = 90;
	private static final int H_BAR = H_PICK * 4;

	private static final int H_TOT = 440;
	private static final int TXT_SIZE = 18;
	private static final int IND_SIZE = 12;
	private static final int Y_TXT_ABOVE = 26;
	/**
	 * Y_BAR is 40, so the bars run from y 40 to 400, the old swatch starts at 130, the new one at
	 * 220, and the lower labels sit at 426, inside H_TOT.
	 */
	private static final int Y_BAR = Y_TXT_ABOVE + 12 + 2;
	private static final int Y_TXT_OLD = Y_BAR + H_PICK - 12 - 2;
	private static final int Y_OLD = Y_TXT_OLD + 12 + 2;
	private static final int Y_NEW = Y_OLD + H_PICK;
	private static final int Y_TXT_NEW = Y_NEW + H_PICK + Y_TXT_ABOVE;
	private static final int Y_TXT_BELOW = Y_BAR + H_BAR + Y_TXT_ABOVE;

	// x offsets for text
	private static final int X_TXT_HUE = W_PICK * 2 / 3;
	private static final int X_TXT_LIGHT = X_TXT_HUE + DX_BAR;
	private static final int X_TXT_SAT = X_TXT_LIGHT + DX_BAR;

	// x positions for picking
	private static final int X_PICK = X_BAR_SAT + W_BAR + X_BAR_HUE;
	private static final int X_TXT_PICK = X_PICK + W_PICK / 2;

	// touch areas
	private static Rect mRTouchHue;
	private static Rect mRTouchLight;
	private static Rect mRTouchSat;
	static {
		mRTouchHue = new Rect(X_BAR_HUE, Y_BAR, X_BAR_HUE + W_BAR, Y_BAR
				+ H_BAR);
		// A negative inset grows the touch area by 8 pixels on every side, so a touch just outside
		// a bar still hits it; changeHSL clamps the overshoot.
		mRTouchHue.inset(-8, -8);
		mRTouchLight = new Rect(X_BAR_LIGHT, Y_BAR, X_BAR_LIGHT + W_BAR, Y_BAR
				+ H_BAR);
		mRTouchLight.inset(-8, -8);
		mRTouchSat = new Rect(X_BAR_SAT, Y_BAR, X_BAR_SAT + W_BAR, Y_BAR
				+ H_BAR);
		mRTouchSat.inset(-8, -8);
	}

	/**
	 * These are the exact drawn areas, used for the outlines; R_OLD and R_NEW also serve as the
	 * swatch touch areas.
	 */
	private static final Rect R_HUE = new Rect(X_BAR_HUE, Y_BAR, X_BAR_HUE
			+ W_BAR, Y_BAR + H_BAR);
	private static final Rect R_LIGHT = new Rect(X_BAR_LIGHT, Y_BAR,
			X_BAR_LIGHT + W_BAR, Y_BAR + H_BAR);
	private static final Rect R_SAT = new Rect(X_BAR_SAT, Y_BAR, X_BAR_SAT
			+ W_BAR, Y_BAR + H_BAR);
	private static final Rect R_OLD = new Rect(X_PICK, Y_OLD, X_PICK + W_PICK,
			Y_OLD + H_PICK);
	private static final Rect R_NEW = new Rect(X_PICK, Y_NEW, X_PICK + W_PICK,
			Y_NEW + H_PICK);

	private Context mContext;
	private Paint mTextPaint;
	private Paint mBarPaint;
	private Paint mOldPaint;
	private Paint mNewPaint;
	private Paint mEdgePaint;
	private Path mIndicatorPath;
	private Paint mIndicatorPaint;
	private EmbossMaskFilter mEmboss;
	/**
	 * Indexed in the order passed to ColorUtil.hslToColor: 0 is set by the left bar, 2 by the
	 * middle bar, 1 by the right bar.
	 */
	private float[] mHSL;

	public HSLPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;

		App.makeEmbossWork(this);

		mTextPaint = new Paint();
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(TXT_SIZE);
		mBarPaint = new Paint();
		mEmboss = new EmbossMaskFilter(new float[] { 1, 1, 1 }, 0.4f /* ambient light */,
				6 /* specular highlight */, 3.5f);
		mOldPaint = new Paint();
		mOldPaint.setMaskFilter(mEmboss);
		mNewPaint = new Paint();
		mNewPaint.setMaskFilter(mEmboss);
		mEdgePaint = new Paint();
		mEdgePaint.setColor(0xff999999);
		mEdgePaint.setStyle(Paint.Style.STROKE);
		mHSL = new float[3];

		makeIndicator();
	}

	/**
	 * Both triangles are in bar-local coordinates with y 0 at the indicated value: one tip at x -1
	 * just left of the bar, one at x 60 on its right edge, each 12 pixels tall because H_PICK / 15
	 * is 6 either side.
	 */
	private void makeIndicator() {
		final float HLN = 1.0f;

		// triangles pointing at the bar from the left and from the right
		mIndicatorPath = new Path();
		mIndicatorPath.moveTo(-HLN, 0f);
		mIndicatorPath.lineTo(-11.392f, -H_PICK / 15f);
		mIndicatorPath.lineTo(-11.392f, H_PICK / 15f);
		mIndicatorPath.lineTo(-HLN, 0f);

		mIndicatorPath.moveTo(W_BAR, 0f);
		mIndicatorPath.lineTo(70.392f, -H_PICK / 15f);
		mIndicatorPath.lineTo(70.392f, H_PICK / 15f);
		mIndicatorPath.lineTo(W_BAR, 0f);

		mIndicatorPaint = new Paint();
		mIndicatorPaint.setColor(Color.WHITE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the parent's measure specs and always asks for 440 by 440 pixels.
		setMeasuredDimension(W_TOT, H_TOT);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(0xff555588);

		condLabel(canvas, mContext.getString(R.string.color), X_TXT_HUE,
				Y_TXT_ABOVE);
		condLabel(canvas, mContext.getString(R.string.lighter), X_TXT_LIGHT,
				Y_TXT_ABOVE);
		condLabel(canvas, mContext.getString(R.string.brighter), X_TXT_SAT,
				Y_TXT_ABOVE);
		condLabel(canvas, mContext.getString(R.string.color), X_TXT_HUE,
				Y_TXT_BELOW);
		condLabel(canvas, mContext.getString(R.string.darker), X_TXT_LIGHT,
				Y_TXT_BELOW);
		condLabel(canvas, mContext.getString(R.string.duller), X_TXT_SAT,
				Y_TXT_BELOW);
		condLabel(canvas, mContext.getString(R.string.old_color), X_TXT_PICK,
				Y_TXT_OLD);
		condLabel(canvas, mContext.getString(R.string.new_color), X_TXT_PICK,
				Y_TXT_NEW);

		float light, newHue, newLight, newSat;
		light = 1.0f;
		newHue = mHSL[0];
		newLight = mHSL[2];
		newSat = mHSL[1];
		// light starts at 1 on row 40 and drops by 1/360 per row, to 1/360 on row 399. The left
		// bar sweeps the first argument with the others fixed at 1 and 0.5; the middle and right
		// bars sweep index 2 and 1 while holding the other current mHSL values.
		for (int y = Y_BAR; y < Y_BAR + H_BAR; y++, light -= 1.0f / H_BAR) {
			mBarPaint.setColor(ColorUtil.hslToColor(light, 1.0f, 0.5f));
			canvas.drawLine(X_BAR_HUE, y, X_BAR_HUE + W_BAR, y, mBarPaint);
			mBarPaint
					.setColor(ColorUtil.hslToColor(newHue, newSat, light));
			canvas.drawLine(X_BAR_LIGHT, y, X_BAR_LIGHT + W_BAR, y, mBarPaint);
			mBarPaint
					.setColor(ColorUtil.hslToColor(newHue, light, newLight));
			canvas.drawLine(X_BAR_SAT, y, X_BAR_SAT + W_BAR, y, mBarPaint);
		}

		canvas.drawRect(R_HUE, mEdgePaint);
		canvas.drawRect(R_LIGHT, mEdgePaint);
		canvas.drawRect(R_SAT, mEdgePaint);
		// The second argument picks the column (offset 30, 130 or 230), paired with the mHSL index
		// that bar changes.
		drawIndicator(canvas, 0, mHSL[0]);
		drawIndicator(canvas, 1, mHSL[2]);
		drawIndicator(canvas, 2, mHSL[1]);
		canvas.drawRect(R_OLD, mOldPaint);
		canvas.drawRect(R_NEW, mNewPaint);
	}

	private void condLabel(Canvas canvas, String label, int x, int y) {
		canvas.drawText(label, x, y, mTextPaint);
	}

	private void drawIndicator(Canvas canvas, int x, float v) {
		// Inverse of the touch mapping: v 1 is at the top (40) and v 0 at the bottom (400); v 0.25
		// gives y 40 + 270 = 310.
		int y = (int) (Y_BAR + H_BAR * (1 - v));
		canvas.save();
		canvas.translate(X_BAR_HUE + x * DX_BAR, y);
		canvas.drawPath(mIndicatorPath, mIndicatorPaint);
		canvas.restore();
	}

	private void changeHSL(int i, float v) {
		// Touches in the widened areas can fall outside 0..1: y 32 gives 1 + 8/360, about 1.022,
		// clamped to 1; y 408 gives about -0.022, clamped to 0.
		v = Math.min(1.0f, Math.max(0.0f, v));
		mHSL[i] = v;
		// Only the new swatch changes; the old one keeps the color given to setColor.
		mNewPaint.setColor(ColorUtil.hslToColor(mHSL[0], mHSL[1], mHSL[2]));
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent motion) {
		// Returning true for every event, including ACTION_DOWN, keeps the later MOVE and UP
		// events of the gesture coming here, so dragging along a bar updates the value
		// continuously.
		switch (motion.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			int x = (int) motion.getX();
			int y = (int) motion.getY();

			// The swatches are tested first, and only the first matching area in this chain is
			// acted on.
			if (R_OLD.contains(x, y)) {
				App.clickSound();
				ColorManager.colorChanged(this, null, null);
			} else if (R_NEW.contains(x, y)) {
				App.clickSound();
				ColorManager.colorChanged(this, mNewPaint.getColor(), ColorManager.COLOR_PICKED);
			} else if (mRTouchHue.contains(x, y)) {
				// 1 minus the fraction of the bar height above the touch, so the top of a bar
				// gives 1.
				changeHSL(0, 1 - (float) (y - Y_BAR) / H_BAR);
			} else if (mRTouchLight.contains(x, y)) {
				changeHSL(2, 1 - (float) (y - Y_BAR) / H_BAR);
			} else if (mRTouchSat.contains(x, y)) {
				changeHSL(1, 1 - (float) (y - Y_BAR) / H_BAR);
			}
			break;
		}
		return true;
	}

	public void setColor(int color) {
		mOldPaint.setColor(color);
		mNewPaint.setColor(color);
		// mHSL is replaced by the array colorToHsl returns, and changeHSL later writes into that
		// array.
		mHSL = ColorUtil.colorToHsl(color);
		invalidate();
	}
}
