/*
 * A coloring-page drawing view that keeps an editable surface bitmap and shows it through a
 * scale-and-translate matrix. Touch and hover events are routed by the current mode to fill,
 * brush, wash, dropper or pan/zoom handlers, each mapping view coordinates back to bitmap pixels.
 * setPage must run before initBitmaps, which loads the page bitmaps, sizes the undo ring and
 * restores the saved surface. Before each edit the surface is copied into a ring of snapshots, so
 * undo and redo only swap which bitmap is live. Color choices are shared with ColorManager through
 * its listener callback.
 */
package com.evbemex.kcb;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Xfermode;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PaintView extends View implements ColorManager.OnColorChangedListener {
	/**
	 * Press length above this makes washEvent clear the whole surface instead of one region.
	 */
	private final long mLongPress = ViewConfiguration.getLongPressTimeout();
	private ColoringPage mPage;
	private Context mContext;
	private int mViewW, mViewH;
	/**
	 * mBmpColored maps each region to a color listed in mColors, and mBmpOutline is stamped over
	 * the surface when it is drawn. mBmpMagic holds one region's current pixels while a
	 * magic-brush stroke is in progress.
	 */
	private Bitmap mBmpColored, mBmpOutline, mBmpSurface, mBmpMagic;
	private int mBitmapW, mBitmapH;
	/**
	 * mCanvForPaint is the target of brush strokes: mCanvSurface normally, or mCanvMagic during a
	 * magic stroke. It must be re-pointed whenever mBmpSurface is replaced.
	 */
	private Canvas mCanvSurface, mCanvForPaint, mCanvMagic;
	private final Matrix mMSurface;
	private Rect mRectOutline, mRectMagic;
	private final Paint mPaintFill, mPaintLine;
	private final Path mPath;
	private Xfermode mXferMagic;
	/**
	 * Ring of surface snapshots with mNHist slots. mIHist is the live one, mIHistBottom the oldest
	 * reachable by undo and mIHistTop the newest reachable by redo.
	 */
	private Bitmap[] mBmpHist;
	private float mScrollMargin;
	private int mXPrev, mYPrev, mColor, mColorIndex, mMode, mPrevMode;
	private int[] mColors;
	private int mBrushSize;
	private boolean mPressureSensitive, mDrawing, mDragging, mZooming, mIsBlank, mMagicBrush;
	private float mOldScrollX, mOldScrollY, mDragX, mDragY, mZoom, mZoomStart,
			mZoomDist, mMidX, mMidXV, mMidY, mMidYV,
			mScrollX = 0f, mScrollY = 0f, mScale, mRevScale, mBaseScale,
			/* for avg brush size */	mSizeTot, mAvgSize;
	private int mNSizeStats;
	private long mTimeOneTap, mStartClick;
	private boolean mHasHist;
	private int mIHist, mIHistTop, mIHistBottom, mNHist;
	private OnHistoryUpdateListener mHistoryUpdateListener;
	private OnModeChangedListener mModeChangedListener;

	public PaintView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mMSurface = new Matrix();
		mPaintFill = new Paint();
		mPaintLine = new Paint();
		mPaintLine.setStyle(Paint.Style.STROKE);
		mPaintLine.setStrokeJoin(Paint.Join.ROUND);
		mPaintLine.setStrokeCap(Paint.Cap.ROUND);
		mPath = new Path();
		mXferMagic = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
		mBrushSize = 50; mPressureSensitive = true;
		mDrawing = false; mZoom = 1f; mScrollX = 0f; mScrollY = 0f;
		ColorManager.addListener(this);
	}
	/**
	 * The matrix is only computed once the page size is known; otherwise initBitmaps computes it
	 * later. Setting mMidX/mMidY to the view centre lets a zoom given by setZoomAndPos be restored
	 * here.
	 */
	@Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mViewW = w; mViewH = h;
		if (mBitmapW > 0 && mViewW > 0) {
			mMidX = mViewW / 2; mMidY = mViewH / 2;
			calcBaseSize();
			adjustMatrix(true);
		}
	}
	@Override protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBmpSurface != null && mViewW > 0) {
			// Backdrop for the parts of the view the scaled page does not cover.
			canvas.drawColor(0xFF666C77);
			// The outline is drawn into the surface bitmap itself, not just onto the screen, so
			// lines stay above any paint and end up in saved files and dropper picks.
			if (!mIsBlank) mCanvSurface.drawBitmap(
					mBmpOutline, mRectOutline.left, mRectOutline.top, null);
			canvas.drawBitmap(mBmpSurface, mMSurface, null);
		}
	}

	@Override public boolean onTouchEvent(MotionEvent event) {
		return onTouchOrHoverEvent(event);
	}

	@Override public boolean onHoverEvent(MotionEvent event) {
		return onTouchOrHoverEvent(event);
	}

	private void restoreSurface() {
		// With no saved surface, a white one of page size is created.
		mBmpSurface = mPage.loadSurface("save");
		if (mBmpSurface == null) {
			mBmpSurface = Bitmap.createBitmap(mBitmapW, mBitmapH,
					Bitmap.Config.ARGB_8888);
			mBmpSurface.eraseColor(Color.WHITE);
		}
		// The live surface is the current ring slot, so undo/redo can swap bitmaps by reference.
		if (mHasHist) mBmpHist[mIHist] = mBmpSurface;
		mCanvSurface = new Canvas(mBmpSurface);
		mCanvForPaint = mCanvSurface;
	}

	private void saveSurface() {
		mPage.saveSurface(mBmpSurface, "save");
	}

	public void setPage(ColoringPage page) {
		mPage = page;
		mBitmapW = page.getWidth(); mBitmapH = page.getHeight();
		mIsBlank = page.isBlank();
	}

	public void initBitmaps() {
		recycleBitmaps();
		mIsBlank = mPage.isBlank();
		if (!mIsBlank) {
			mBmpColored = mPage.getColorMap();
			mColors = mPage.getColors();
			mBmpOutline = mPage.getMask(0);
			mRectOutline = mPage.getMaskRect(0);
		}
		Runtime rt = Runtime.getRuntime();
		long max = rt.maxMemory();
		// Example: a 1000×1000 page takes 4,000,000 bytes. With a 16 MB heap, 16777216 × 0.7 / 4e6
		// − 2 ≈ 0.94, which is raised to 1, so history is off. Large heaps are capped at 6 slots.
		long bmpBytes = mBitmapW * mBitmapH * 4;
		mNHist = (int) Math.max(1.0, Math.min(max * 0.7 / bmpBytes - 2.0, 6.0));
		mHasHist = mNHist > 1;
		if (mHasHist) {
			mBmpHist = new Bitmap[mNHist];
			mIHist = mIHistBottom = mIHistTop = 0;
		}
		// This must follow the ring setup, because restoreSurface stores the surface into
		// mBmpHist[mIHist].
		restoreSurface();
		if (mBitmapW > 0 && mViewW > 0) {
			calcBaseSize();
			adjustMatrix(true);
		}
	}

	/**
	 * The region's mask is copied and the surface is drawn into it with SRC_IN. That copy keeps
	 * the surface pixels only where the mask is opaque. The translate lines up surface coordinates
	 * with the mask's offset in the page.
	 */
	private void initMagic(int i) {
		mBmpMagic = mPage.getColorableMask(i);
		mRectMagic = mPage.getMaskRect(i);
		mCanvMagic = new Canvas(mBmpMagic);
		mCanvMagic.translate(-mRectMagic.left, -mRectMagic.top);
		Paint p = new Paint();
		p.setXfermode(mXferMagic);
		mCanvMagic.drawBitmap(mBmpSurface, 0, 0, p);
	}

	private void recycleMagic() {
		if (mBmpMagic != null) {
			mBmpMagic.recycle();
			mBmpMagic = null;
		}
		if (mCanvMagic != null) {
			mCanvMagic = null;
		}
	}

	private void recycleBitmaps() {
		if (mBmpColored != null) {
			mBmpColored.recycle();
			mBmpColored = null;
		}
		if (mBmpOutline != null) {
			mBmpOutline.recycle();
			mBmpOutline = null;
		}
		if (mBmpSurface != null) {
			mBmpSurface.recycle();
			mBmpSurface = null;
		}
		if (mBmpHist != null) {
			for (int i = 0; i < mNHist; i++)
				if (mBmpHist[i] != null) {
					mBmpHist[i].recycle();
					mBmpHist[i] = null;
				}
			mBmpHist = null;
		}
		recycleMagic();
	}

	/**
	 * The surface is saved before recycling, since recycling would destroy it.
	 */
	public void finishBitmaps() {
		saveSurface();
		recycleBitmaps();
	}

	/**
	 * mPrevMode remembers the last painting mode so wash, dropper and move can return to it. The
	 * magic brush needs a color map, so it is disabled on blank pages.
	 */
	public void setMode(int mode) {
		mMode = mode;
		mMagicBrush = mode == App.PAINTMODE_MBRUSH && !mIsBlank;
		if (mode == App.PAINTMODE_FILL || mode == App.PAINTMODE_BRUSH
				|| mode == App.PAINTMODE_MBRUSH)
			mPrevMode = mode;
	}

	private void useRandomColor() {
		mColor = ColorManager.useRandomColor(this);
	}

	/**
	 * Scale that fits the whole page in the view. Example: a 1080×1920 view and a 2000×1500 page
	 * give min(0.54, 1.28) = 0.54, and a scroll margin of 108.
	 */
	private void calcBaseSize() {
		mBaseScale = Math.min(
				(float) mViewW / mBitmapW, (float) mViewH / mBitmapH);
		mScrollMargin = mViewW / 10;
	}

	/**
	 * With updateOffset at zoom ≤ 1, the page is centred. Above 1, the bitmap point (mMidXV,
	 * mMidYV) is kept under the view point (mMidX, mMidY). The offset is then clamped by the
	 * margin rules below.
	 */
	private void adjustMatrix(boolean updateOffset) {
		mScale = mZoom * mBaseScale;
		mRevScale = 1f / mScale;
		if (updateOffset) {
			if (mZoom <= 1f) {
				mScrollX = (mViewW - mBitmapW * mScale) / 2f;
				mScrollY = (mViewH - mBitmapH * mScale) / 2f;
			} else {
				mScrollX = mMidX - mMidXV * mScale;
				mScrollY = mMidY - mMidYV * mScale;
			}
		}
		float minX = mViewW - mScrollMargin - mBitmapW * mScale;
		float minY = mViewH - mScrollMargin - mBitmapH * mScale;
		// Example with a view 1000 wide and margin 100: a 500 px wide page gives minX = 400, so
		// scrollX stays in [100, 400]. A 2000 px wide page gives minX = −1100, so scrollX stays in
		// [−1100, 100].
		if (minX < mScrollMargin) {
			mScrollX = Math.min(
					Math.max(mScrollX, minX), mScrollMargin);
		} else {
			mScrollX = Math.max(
					Math.min(mScrollX, minX), mScrollMargin);
		}
		if (minY < mScrollMargin) {
			mScrollY = Math.min(
					Math.max(mScrollY, minY), mScrollMargin);
		} else {
			mScrollY = Math.max(
					Math.min(mScrollY, minY), mScrollMargin);
		}
		// Bitmap to view mapping is x·mScale + mScrollX. The handlers invert it with (x −
		// mScrollX)·mRevScale.
		mMSurface.reset();
		mMSurface.setScale(mScale, mScale);
		mMSurface.postTranslate(mScrollX, mScrollY);
	}

	/**
	 * Returns the zoom and the bitmap coordinates under the view centre, in the form setZoomAndPos
	 * accepts back.
	 */
	public float[] getZoomAndPos() {
		float xv = (mViewW / 2 - mScrollX) * mRevScale;
		float yv = (mViewH / 2 - mScrollY) * mRevScale;
		return new float[] { mZoom, xv, yv };
	}

	/**
	 * This takes effect only at the next adjustMatrix(true), as called from onSizeChanged or
	 * initBitmaps.
	 */
	public void setZoomAndPos(float zoom, float xv, float yv) {
		mZoom = zoom; mMidXV = xv; mMidYV = yv;
	}

	/**
	 * event router
	 */
	private boolean onTouchOrHoverEvent(MotionEvent event) {
		switch (mMode) {
		case App.PAINTMODE_FILL:
			fillEvent(event);
			break;
		case App.PAINTMODE_BRUSH:
		case App.PAINTMODE_MBRUSH:
			brushEvent(event);
			break;
		case App.PAINTMODE_WASH:
			washEvent(event);
			break;
		case App.PAINTMODE_DROPPER:
			dropperEvent(event);
			break;
		case App.PAINTMODE_MOVE:
			moveEvent(event);
			break;
		default:
			break;
		}
		// Returning true keeps the view receiving the rest of each gesture in every mode.
		return true;
	}

	/**
	 * A zero-length path with round caps paints a dot at touch-down. The width is 2·size, so size
	 * acts as a radius.
	 */
	private void paintStart(int x, int y, float size) {
		mPaintLine.setColor(mColor);
		mPaintLine.setStrokeWidth(2f * size);
		mPath.reset();
		mPath.moveTo(x, y);
		mCanvForPaint.drawPath(mPath, mPaintLine);
		mXPrev = x; mYPrev = y;
	}

	private void paintTo(int x, int y, float size) {
		float dx = Math.abs(x - mXPrev);
	    float dy = Math.abs(y - mYPrev);
	    // Moves under 4 px on both axes are skipped. Each kept point adds a quadratic curve to the
	    // midpoint, using the previous point as control, to smooth the stroke. The whole
	    // accumulated path is redrawn each time.
	    if (dx >= 4f || dy >= 4f) {
			mPath.quadTo(mXPrev, mYPrev, (mXPrev + x) / 2, (mYPrev + y) / 2);
			mXPrev = x; mYPrev = y;
			mPaintLine.setStrokeWidth(2f * size);
			mCanvForPaint.drawPath(mPath, mPaintLine);
	    }
	}

	private void paintEnd(float x, float y, float size) {
		mPath.lineTo(x, y);
		mCanvForPaint.drawPath(mPath, mPaintLine);
		mPath.reset();
	}

	private void brushEvent(MotionEvent event) {
		int action = event.getActionMasked();
		int x = (int) ((event.getX() - mScrollX) * mRevScale);
		int y = (int) ((event.getY() - mScrollY) * mRevScale);
		// The pressure size is averaged over only the first 5 samples of a stroke, normalized by
		// App.getSizeAvg(), then held. Example: brush 50 with sizes 0.2 and 0.3 gives (10 + 15) /
		// 2 / getSizeAvg(). The totals reset at stroke end.
		if (mPressureSensitive) {
			if (mNSizeStats < 5) {
				float size = mBrushSize * event.getSize();
				mNSizeStats++;
				mSizeTot += size;
				mAvgSize = mSizeTot / mNSizeStats / App.getSizeAvg();
			}
		} else {
			mAvgSize = mBrushSize;
		}
		switch (action) {
	    case MotionEvent.ACTION_DOWN:
	    	if (x >= 0 && y >= 0 && x < mBitmapW && y < mBitmapH) {
		    	// In magic mode a touch outside any listed region (−1) starts no stroke. Other
		    	// modes use 0 just to pass the check.
		    	int i = mMagicBrush ? maskIndex(x, y) : 0;
		    	if (i != -1) {
		    		App.playSound(mContext, App.SOUND_STROKE);
		    		// The snapshot comes first, so the previous ring slot keeps the pre-stroke
		    		// image.
		    		historySave();
		    		if (mColorIndex == ColorManager.COLOR_RANDOM) useRandomColor();
		    		// With SRC_IN on the region copy, strokes land only where the region mask is
		    		// opaque.
		    		if (mMagicBrush) {
		    			initMagic(i);
		    			mCanvForPaint = mCanvMagic;
		    			mPaintFill.setXfermode(mXferMagic);
		    			mPaintLine.setXfermode(mXferMagic);
		    		}
		    		mDrawing = true;
		    		paintStart(x, y, mAvgSize);
		    		// After each paint step the clipped region copy is composited back onto the
		    		// surface at the region's offset.
		    		if (mMagicBrush) mCanvSurface.drawBitmap(
		    				mBmpMagic, mRectMagic.left, mRectMagic.top, null);
		    		invalidate();
		    	}
	    	}
	    	break;
	    case MotionEvent.ACTION_MOVE:
	    case MotionEvent.ACTION_HOVER_MOVE:
	    	if (mDrawing) {
		    	paintTo(x, y, mAvgSize);
		    	if (mMagicBrush) mCanvSurface.drawBitmap(
		    			mBmpMagic, mRectMagic.left, mRectMagic.top, null);
	    		invalidate();
	    	}
	        break;
	    case MotionEvent.ACTION_CANCEL:
	    case MotionEvent.ACTION_UP:
	    	if (mDrawing) {
	    		paintEnd(x, y, mAvgSize);
	    		if (mMagicBrush) {
	    			mCanvSurface.drawBitmap(
	    				mBmpMagic, mRectMagic.left, mRectMagic.top, null);
	    			mCanvForPaint = mCanvSurface;
	    			recycleMagic();
	    		}
	    		mDrawing = false; mNSizeStats = 0; mSizeTot = 0f;
	    		invalidate();
	    	}
	        break;
		}
	}

	/**
	 * Looks up the color-map pixel in mColors. It returns −1 for no match or when there is no map,
	 * as on blank pages.
	 */
	private int maskIndex(int x, int y) {
		if (mBmpColored != null) {
			int color = mBmpColored.getPixel(x, y);
			for (int i = 0; i < mColors.length; i++)
				if (mColors[i] == color) return i;
			return -1;
		}
		return -1;
	}

	/**
	 * A fresh mask is loaded per call and recycled after being drawn with the caller's paint.
	 */
	private void fillMask(int i, Paint paint) {
		Bitmap mask = mPage.getMask(i);
		Rect r = mPage.getMaskRect(i);
		mCanvSurface.drawBitmap(mask, r.left, r.top, paint);
		mask.recycle();
		invalidate();
	}

	private void fillEvent(MotionEvent event) {
		int action = event.getActionMasked();
	    switch (action) {
	    case MotionEvent.ACTION_DOWN:
	    	int x = (int) ((event.getX() - mScrollX) * mRevScale);
	    	int y = (int) ((event.getY() - mScrollY) * mRevScale);
	    	if (x >= 0 && y >= 0 && x < mBitmapW && y < mBitmapH) {
			    // A blank page counts as a single region 1 filled by erasing the surface. The i >
			    // 0 test excludes index 0, whose mask is the outline.
			    int i = mIsBlank ? 1 : maskIndex(x, y);
			    if (i > 0) {
					App.playSound(mContext, App.SOUND_FILL);
					historySave();
					if (mColorIndex == ColorManager.COLOR_RANDOM) useRandomColor();
					if (mIsBlank) {
						mBmpSurface.eraseColor(mColor);
						invalidate();
					} else {
						mPaintFill.setColor(mColor);
						fillMask(i, mPaintFill);
					}
			    }
	    	}
	    	break;
	    }
	}

	/**
	 * Press length is measured from DOWN to UP. A long press, or any press on a blank page,
	 * whitens everything and returns to the last painting mode, which needs a mode-change listener
	 * set. A short press whitens one region.
	 */
	private void washEvent(MotionEvent event) {
		int action = event.getActionMasked();
	    if (action == MotionEvent.ACTION_DOWN) {
	    	mStartClick = SystemClock.uptimeMillis();
	    } else if (action == MotionEvent.ACTION_UP) {
	    	boolean longPress = (
	    			SystemClock.uptimeMillis() - mStartClick) > mLongPress;
	    	int x = (int) ((event.getX() - mScrollX) * mRevScale);
		    int y = (int) ((event.getY() - mScrollY) * mRevScale);
		    if (x >= 0 && y >= 0 && x < mBitmapW && y < mBitmapH) {
		    	if (longPress || mIsBlank) {
		    		App.playSound(mContext, App.SOUND_WASH);
		    		historySave();
				    mBmpSurface.eraseColor(Color.WHITE);
				    invalidate();
				    setMode(mPrevMode);
					mModeChangedListener.OnModeChanged(mMode);
		    	} else {
				    int i = maskIndex(x, y);
				    if (i > 0) {
						App.playSound(mContext, App.SOUND_WASH);
						historySave();
						mPaintFill.setColor(Color.WHITE);
						fillMask(i, mPaintFill);
				    }
		    	}
		    }
	    }
	}

	/**
	 * The picked color is read from the surface, which includes stamped outline pixels.
	 */
	private void dropperEvent(MotionEvent event) {
		int action = event.getActionMasked();
	    if (action == MotionEvent.ACTION_DOWN) {
	    	int x = (int) ((event.getX() - mScrollX) * mRevScale);
	    	int y = (int) ((event.getY() - mScrollY) * mRevScale);
	    	if (x >= 0 && y >= 0 && x < mBitmapW && y < mBitmapH) {
	    		App.playSound(mContext, App.SOUND_SUCK);
	    		mColor = mBmpSurface.getPixel(x, y);
	    		mColorIndex = ColorManager.COLOR_PICKED;
	    		ColorManager.colorChanged(this, mColor, mColorIndex);
	    	}
	    }
	}

	private void moveEvent(MotionEvent event) {
		int action = event.getActionMasked();
		// A second finger starts a pinch. A single tap within 300 ms of the previous one resets
		// the zoom to 1 and re-centres; otherwise it starts a drag.
		boolean multi = event.getPointerCount() > 1;
	    switch (action) {
	    case MotionEvent.ACTION_DOWN:
	    case MotionEvent.ACTION_POINTER_DOWN:
	    	endMove();
	    	if (multi) {
	    		startZoom(event);
	    	} else {
	    		long t = System.currentTimeMillis();
	    		if (t - mTimeOneTap < 300) {
	    			// Cleared so that a third quick tap starts a drag rather than another reset.
	    			mTimeOneTap = 0l;
	    			mZoom = 1.0f;
	    			adjustMatrix(true);
	    			invalidate();
	    		} else {
	    			startDrag(event);
	    			mTimeOneTap = t;
	    		}
	    	}
	    	break;
	    case MotionEvent.ACTION_MOVE:
	    	if (mDragging) {
	    		continueDrag(event);
	    	} else if (mZooming && multi) {
	    		continueZoom(event);
	    	} else endMove();
	    	break;
	    case MotionEvent.ACTION_UP:
	        endMove();
	        break;
	    }
	}

	private void endMove() {
		mDragging = false;
		mZooming = false;
	}

	/**
	 * mDragX/mDragY hold the finger's offset from the scroll origin at drag start.
	 */
	private void startDrag(MotionEvent event) {
		mDragging = true;
  		mOldScrollX = mScrollX; mOldScrollY = mScrollY;
  		mDragX = event.getX() - mOldScrollX;
  		mDragY = event.getY() - mOldScrollY;
	}

	private void continueDrag(MotionEvent event) {
  		// This reduces to the finger's travel since startDrag. The new offset is still clamped by
  		// adjustMatrix, without re-centring.
  		float dx = event.getX() - mOldScrollX - mDragX;
  		float dy = event.getY() - mOldScrollY - mDragY;
  		mScrollX = mOldScrollX + dx; mScrollY = mOldScrollY + dy;
  		adjustMatrix(false); invalidate();
	}

	private float zoomDist(MotionEvent event) {
		float dx = event.getX(0) - event.getX(1);
		float dy = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Records the bitmap point under the finger midpoint and the start distance. continueZoom
	 * scales while keeping that point under the same view spot.
	 */
	private void startZoom(MotionEvent event) {
		mZooming = true;
		mZoomStart = mZoom; mZoomDist = zoomDist(event);
		mMidX = (event.getX(0) + event.getX(1)) / 2f;
		mMidY = (event.getY(0) + event.getY(1)) / 2f;
		mMidXV = (mMidX - mScrollX) * mRevScale;
		mMidYV = (mMidY - mScrollY) * mRevScale;
		mOldScrollX = mScrollX; mOldScrollY = mScrollY;
	}

	private void continueZoom(MotionEvent event) {
		float dist = zoomDist(event);
		float dZoom = dist / mZoomDist;
		// Example: zoom 1 with fingers going from 200 to 400 px apart gives zoom 2. Zoom is
		// clamped to [0.5, 16].
		mZoom = Math.min(Math.max(mZoomStart * dZoom, 0.5f), 16.0f);
  		adjustMatrix(true); invalidate();
	}

	private void historyUpdate() {
		if (mHistoryUpdateListener != null) mHistoryUpdateListener
			.onHistoryUpdate(canUndo(), canRedo());
	}

	/**
	 * Moves to the next ring slot, recycles what it held, copies the live surface into it and
	 * makes the copy live. Setting top drops any redo. If the slot wraps onto bottom, the oldest
	 * snapshot is dropped. Example with 3 slots: saves take mIHist to 1, then 2, then 0, which
	 * pushes bottom to 1, leaving at most 2 undo steps.
	 */
	private void historySave() {
		if (mHasHist) {
			int iNext = (mIHist + 1) % mNHist;
			if (mBmpHist[iNext] != null) mBmpHist[iNext].recycle();
			try {
				mBmpHist[iNext] = mBmpSurface =
						Bitmap.createBitmap(mBmpSurface);
				mCanvSurface = new Canvas(mBmpSurface);
				mCanvForPaint = mCanvSurface;
				mIHist = iNext;
				mIHistTop = iNext;
				if (iNext == mIHistBottom) mIHistBottom = (iNext + 1) % mNHist;
				historyUpdate();
			} catch (OutOfMemoryError e) {
				mNHist = iNext;
				mHasHist = mNHist > 1;
				System.gc();
				historySave();
			}
		}
	}

	public boolean canUndo() {
		return mHasHist && mIHist != mIHistBottom;
	}

	public boolean canRedo() {
		return mHasHist && mIHist != mIHistTop;
	}

	public boolean hasHist() {
		return mHasHist;
	}

	public void undo() {
		if (canUndo()) {
			App.playSound(mContext, App.SOUND_UNDO);
			// Steps back with wraparound; with 6 slots, slot 0 goes to 5. The bitmap is swapped,
			// not copied, so the next edit overwrites the redo slot.
			int iPrev = (mIHist + mNHist - 1) % mNHist;
			mBmpSurface = mBmpHist[iPrev];
			mCanvSurface = new Canvas(mBmpSurface);
			mCanvForPaint = mCanvSurface;
			invalidate();
			mIHist = iPrev;
			historyUpdate();
		}
	}

	public void redo() {
		if (canRedo()) {
			App.playSound(mContext, App.SOUND_REDO);
			int iNext = (mIHist + 1) % mNHist;
			mBmpSurface = mBmpHist[iNext];
			mCanvSurface = new Canvas(mBmpSurface);
			mCanvForPaint = mCanvSurface;
			invalidate();
			mIHist = iNext;
			historyUpdate();
		}
	}

	public void setHistoryUpdateListener(OnHistoryUpdateListener listener) {
		mHistoryUpdateListener = listener;
	}

	public interface OnHistoryUpdateListener {
		void onHistoryUpdate(boolean canUndo, boolean canRedo);
	}

	public void setModeChangedListener(OnModeChangedListener listener) {
		mModeChangedListener = listener;
	}

	/**
	 * Null colors are ignored. A change from this view keeps its own color. Any non-Activity
	 * source while in dropper, move or wash switches back to mPrevMode, which needs a mode-change
	 * listener set.
	 */
	@Override public void OnColorChanged(
			Object source, Integer color, Integer index) {
		if (color != null) {
			if (source != this) {
				mColor = color;
				mColorIndex = index;
			}
			if (!(source instanceof Activity)
					&& (mMode == App.PAINTMODE_DROPPER || mMode == App.PAINTMODE_MOVE
						|| mMode == App.PAINTMODE_WASH)) {
				setMode(mPrevMode);
				mModeChangedListener.OnModeChanged(mMode);
			}
		}
	}

	public interface OnModeChangedListener {
		void OnModeChanged(Integer mode);
	}

	public void setBrushSize(int size) {
		mBrushSize = size;
	}

	/**
	 * Example: a 2000×1500 surface at scale 0.5 is saved as a 1000×750 JPEG at quality 80. The
	 * result is false with no surface, on a failed compress or on an IO error.
	 */
	public boolean saveAsJPEG(String fn, float scale) {
		if (mBmpSurface == null) return false;
		Bitmap bmp = Bitmap.createScaledBitmap(
				mBmpSurface,
				Math.round(mBitmapW * scale),
				Math.round(mBitmapH * scale),
				true);
		boolean saved = false;
		try (FileOutputStream fo = new FileOutputStream(new File(fn))) {
			saved = bmp.compress(Bitmap.CompressFormat.JPEG, 80, fo);
			fo.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		bmp.recycle();
		return saved;
	}
}
