/*
 * Paints the panel background once per size into an offscreen bitmap laid out as if left-aligned.
 * A matrix then mirrors or rotates that bitmap onto the view for the other alignments. The same
 * matrix maps the handle and edge hit rectangles into view coordinates. A toggle runs a
 * TranslateAnimation; when it ends, a real layout margin takes over the offset. onDraw rebuilds
 * the bitmap, hit rectangles and animations whenever the measured size changes, so touches and
 * toggles depend on a draw having happened first.
 */
package com.evbemex.kcb;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.evbemex.keacoloringbook.R;

/*
 * A sliding drawer panel with a handle; touching the handle or the outer edge
 * toggles it open or closed.
 */
public class Drawer extends LinearLayout {

	/**
	 * Bit ALIGN_IS_POSITIVE marks right or bottom, and bit ALIGN_IS_VERTICAL marks top or bottom,
	 * so each alignment is a combination of the two flags.
	 */
	public static final int ALIGN_LEFT = 0;
	public static final int ALIGN_TOP = 2;
	public static final int ALIGN_BOTTOM = 3;
	public static final int ALIGN_RIGHT = 1;
	
	public static final int ALIGN_IS_POSITIVE = 1;
	public static final int ALIGN_IS_VERTICAL = 2;
	
	/**
	 * Slice sizes in pixels of the drawer source image, which is cut into a 3x3 grid of edges and
	 * middle; the handle is a separate W_HANDLE by H_HANDLE image.
	 */
	public static final int W_L_EDGE = 18;
	/**
	 * How much panel stays on screen, next to the handle, when the drawer is closed.
	 */
	public static final int W_VISIBLE_EDGE = 8;
	public static final int W_MIDDLE = 118;
	public static final int W_R_EDGE = 14;
	public static final int W_HANDLE = 32;
	public static final int W_BG = W_L_EDGE + W_MIDDLE + W_R_EDGE;
	
	public static final int X_R_EDGE = W_L_EDGE + W_MIDDLE;
	
	public static final int H_T_EDGE = 10;
	public static final int H_MIDDLE = 32;
	public static final int H_B_EDGE = 10;
	public static final int H_HANDLE = 64;
	public static final int H_BG = H_T_EDGE + H_MIDDLE + H_B_EDGE;
	
	public static final int Y_B_EDGE = H_T_EDGE + H_MIDDLE;
	
	public static interface OnMoveListener {
		public void OnMoved(Object sender, boolean isOpen);
	}
	
	private final int mAlign;
	private final boolean mVertical;
	private final boolean mPositive;
	private boolean mOpen;
	
	private boolean mAnimating;
	private TranslateAnimation mAnimOpen;
	private TranslateAnimation mAnimClose;
	
	private OnMoveListener mMoveListener;
	
	private int mHandleId;
	
	private Bitmap mBmpDrawer;
	private Bitmap mBmpHandle;
	private Bitmap mBG;
	
	/**
	 * Size the cached background was built for; onDraw compares it with the measured size to
	 * decide whether to rebuild.
	 */
	private int mW;
	private int mH;
	private Matrix mMat;
	private RectF mHandleRClick;
	private RectF mHandleRDraw;
	private RectF mEdgeRClick;
	
	public Drawer(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Drawer);
		try {
			mAlign = a.getInt(R.styleable.Drawer_align, ALIGN_LEFT);
			mVertical = (mAlign & ALIGN_IS_VERTICAL) != 0;
			mPositive = (mAlign & ALIGN_IS_POSITIVE) != 0;
			// The wide 44 px padding sits on the side where the handle is drawn, away from the
			// aligned screen edge.
			switch (mAlign) {
				case ALIGN_LEFT:
					setPadding(2, 12, 44, 12);
					break;
				case ALIGN_RIGHT:
					setPadding(44, 12, 2, 12);
					break;
				case ALIGN_TOP:
					setPadding(12, 2, 12, 44);
					break;
				case ALIGN_BOTTOM:
					setPadding(12, 44, 12, 2);
					break;
			}
			mHandleId = a.getResourceId(R.styleable.Drawer_handle, -1);
		} finally {
			a.recycle();
		}
		
		setWillNotDraw(false);
		mBmpDrawer = BitmapFactory.decodeResource(getResources(), R.drawable.drawer);
		mBmpHandle = BitmapFactory.decodeResource(getResources(), mHandleId);
		mMat = new Matrix();
		mHandleRDraw = new RectF(0, 0, W_HANDLE, H_HANDLE);		
		mHandleRClick = new RectF();
		mEdgeRClick = new RectF();
		mOpen = true;
	}

	/*
	 * tile: copies one or more tiles from a part of the src bitmap to the drawing surface.
	 * sx, sy: where to get the source tile from
	 * sw, sh: the size of each tile in source coordinates
	 * dx, dy: where to output the first tile
	 * dw, dh: the size of the area to fill with tiles
	 */
	private void tile(Canvas can, int sx, int sy, int sw, int sh, int dx, int dy, int dw, int dh) {
		
		Bitmap bmp = mBmpDrawer;
		Rect s = new Rect(sx, sy, sx + sw, sy + sh);
		Rect d = new Rect(dx, dy, dx + sw, dy + sh);
		
		// Whole tiles are drawn until the area is covered, so the last column or row may pass dw
		// or dh; e.g. dw 200 with sw 118 draws tiles at 0 and 118, reaching 236.
		for (int y = 0; y < dh; y += sh) {
			for (int x = 0; x < dw; x += sw) {
				can.drawBitmap(bmp, s, d, null);
				d.offset(sw, 0); // next horizontal tile
			}
			// Moves back to the first column before stepping down one row.
			d.left = dx; // reset to first tile
			d.right = dx + sw;
			d.offset(0, sh); // next vertical tile
		}
	}
	
	private void prepareBG(int w, int h) {

		if (mBG != null) {
			mBG.recycle();
		}

		int rw; // width required after rotation
		int rh; // height required after rotation
		// The bitmap is always built left-aligned and top/bottom drawers rotate it 90°, so width
		// and height swap: a view 600 wide and 180 tall needs a 180x600 bitmap.
		if (mVertical) {
			rw = h;
			rh = w;
		} else {
			rw = w;
			rh = h;
		}
		// The right edge stops W_HANDLE short of the full width, leaving a strip for the handle;
		// rw 300 gives xEdgeR 254 and a middle span of 236.
		int xEdgeR = rw - W_HANDLE - W_R_EDGE;
		int yEdgeB = rh - H_B_EDGE;
		int wMidDst = xEdgeR - W_L_EDGE;
		int hMidDst = yEdgeB - H_T_EDGE;
		int yHandle = (rh - H_HANDLE) / 2;

		mBG = Bitmap.createBitmap(rw, rh, Bitmap.Config.ARGB_8888);
		Canvas can = new Canvas(mBG);
		// Keeps tiles out of the handle strip; REPLACE discards any earlier clip.
		can.clipRect(0, 0, rw - W_HANDLE, rh, Region.Op.REPLACE);

		// Top row:
		tile(can, 0,			0,			W_L_EDGE,		H_T_EDGE,		0,			0,			W_L_EDGE,		H_T_EDGE);
		// The middle span is drawn before the right edge, and the middle row before the bottom
		// row, so later slices cover the overshoot of the last partial tiles.
		tile(can, W_L_EDGE,		0,			W_MIDDLE,		H_T_EDGE,		W_L_EDGE,	0,			wMidDst,		H_T_EDGE);
		tile(can, X_R_EDGE,		0,			W_R_EDGE,		H_T_EDGE,		xEdgeR,		0,			W_R_EDGE,		H_T_EDGE);
		// Middle row:
		tile(can, 0,			H_T_EDGE,	W_L_EDGE,		H_MIDDLE,		0,			H_T_EDGE,	W_L_EDGE,		hMidDst);
		tile(can, W_L_EDGE,		H_T_EDGE,	W_MIDDLE,		H_MIDDLE,		W_L_EDGE,	H_T_EDGE,	wMidDst,		hMidDst);
		tile(can, X_R_EDGE,		H_T_EDGE,	W_R_EDGE,		H_MIDDLE,		xEdgeR,		H_T_EDGE,	W_R_EDGE,		hMidDst);
		// Bottom row:
		tile(can, 0,			Y_B_EDGE,	W_L_EDGE,		H_B_EDGE,		0,			yEdgeB,		W_L_EDGE,		H_B_EDGE);
		tile(can, W_L_EDGE,		Y_B_EDGE,	W_MIDDLE,		H_B_EDGE,		W_L_EDGE,	yEdgeB,		wMidDst,		H_B_EDGE);
		tile(can, X_R_EDGE,		Y_B_EDGE,	W_R_EDGE,		H_B_EDGE,		xEdgeR,		yEdgeB,		W_R_EDGE,		H_B_EDGE);
		// Handle:
		mHandleRDraw.offsetTo(rw-W_HANDLE, yHandle);
		// The clip switches to just the handle strip, which limits the handle image to W_HANDLE by
		// H_HANDLE.
		can.clipRect(mHandleRDraw, Region.Op.REPLACE);
		can.drawBitmap(mBmpHandle, rw-W_HANDLE, yHandle, null);
		
		// save sizes, etc.:
		mW = w;
		mH = h;
		
		mMat.reset();
		// Left needs no transform. Right mirrors in x, then shifts back by w. Top rotates 90° (x,y
		// to -y,x), which puts content at negative x, so it shifts right by w. Bottom rotates -90°
		// and shifts down by h.
		switch (mAlign) {
			case ALIGN_RIGHT:
				mMat.preScale(-1, 1);
				mMat.postTranslate(w, 0);
				break;
			case ALIGN_TOP:
				mMat.postRotate(90);
				mMat.postTranslate(w, 0);
				break;
			case ALIGN_BOTTOM:
				mMat.postRotate(-90);
				mMat.postTranslate(0, h);
				break;
		}
		
		// pre-transform the click regions based on the above:
		mMat.mapRect(mHandleRClick, mHandleRDraw);
		mHandleRClick.inset(-4, -4);
		
		// The edge target covers the right-edge slice plus 4 px beyond it, over the full height.
		mEdgeRClick.set(xEdgeR, 0, xEdgeR+W_R_EDGE+4, rh);
		mMat.mapRect(mEdgeRClick);
		
		mAnimating = false;
		// The animations are rebuilt here because their travel distance depends on the new size.
		mAnimOpen = makeAnimation(true);
		mAnimClose = makeAnimation(false);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int w = getMeasuredWidth();
		int h = getMeasuredHeight();
		if (w != mW || h != mH) {
			prepareBG(w, h);
		}
		canvas.drawBitmap(mBG, mMat, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
	
		// Taps are ignored while animating so a second move can't start mid-flight; returning
		// false leaves other events to the parent.
		if (!mAnimating && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			int x = (int)event.getX();
			int y = (int)event.getY();
			if (mHandleRClick.contains(x, y) || mEdgeRClick.contains(x, y)) {
				toggleOpen();
				return true;
			}
		}
		return false;
	}

	private TranslateAnimation makeAnimation(boolean open) {
		
		// Travel leaves W_VISIBLE_EDGE plus the handle on screen: a width of 300 moves
		// 300-8-32=260 px. yMove uses the W constants because the vertical layout is the rotated
		// horizontal one.
		int xMove = mW-W_VISIBLE_EDGE-W_HANDLE;
		int yMove = mH-W_VISIBLE_EDGE-W_HANDLE;
		final int sign = mPositive ? 1 : -1;
		// Closing runs from 0 to the signed move and opening runs back to 0, because the margin
		// already holds the closed offset; the animation gets only end minus start.
		final int xStart = (!mVertical && open) ? xMove*sign : 0;
		final int xEnd = (!mVertical && !open) ? xMove*sign : 0;
		final int yStart = (mVertical && open) ? yMove*sign : 0;
		final int yEnd = (mVertical && !open) ? yMove*sign : 0;
		final Drawer drawer = this;
		
		TranslateAnimation anim = new TranslateAnimation(0, xEnd-xStart, 0, yEnd-yStart);
		// setFillAfter holds the end position until onAnimationEnd replaces it with a real margin.
		anim.setFillAfter(true);
		anim.setDuration(350);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation anim) {
				mAnimating = true;
			}
			@Override public void onAnimationRepeat(Animation anim) {
			}
			@Override public void onAnimationEnd(Animation anim) {
				// The animation is cleared before the margin is set so the offset isn't applied
				// twice; the cast needs MarginLayoutParams from the parent.
				clearAnimation();
				MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)drawer.getLayoutParams();
				switch (mAlign) {
					case ALIGN_LEFT:
						lp.leftMargin = xEnd;
						break;
					case ALIGN_RIGHT:
						// Right and bottom margins push the view outward in the opposite
						// direction, so the positive offset is negated.
						lp.rightMargin = -xEnd;
						break;
					case ALIGN_TOP:
						lp.topMargin = yEnd;
						break;
					case ALIGN_BOTTOM:
						lp.bottomMargin = -yEnd;
						break;
				}
				drawer.setLayoutParams(lp);
				mAnimating = false;
			}
		});
		
		return anim;
	}
	
	public void toggleOpen() {
		// The state flips first, so the listener and the sound both see the new value, and the
		// matching prebuilt animation starts.
		mOpen = !mOpen;
		if (mMoveListener != null) {
			mMoveListener.OnMoved(this, mOpen);
		}
		App.playSound(getContext(), mOpen ? App.SOUND_OPENDRAWER : App.SOUND_CLOSEDRAWER);
		startAnimation(mOpen ? mAnimOpen : mAnimClose);
	}
	
	public void setOnMoveListener(OnMoveListener listener) {
		mMoveListener = listener;
	}

	public boolean isOpen() {
		return mOpen;
	}
}
