/*
 * Loads a palette of named colors from a string-array resource, lays them out as square swatches
 * in a three-wide or three-tall grid, and lets a tap pick one. Drawing and touch map a row and
 * column to a palette position with the same formula, so the two must stay in step. A pick is
 * broadcast through ColorManager. Picks made elsewhere come back through OnColorChanged, which
 * shows the matching swatch pressed in, or no swatch if the color is not in the palette.
 */
package com.evbemex.kcb;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.evbemex.keacoloringbook.R;

public class PaletteView extends View implements ColorManager.OnColorChangedListener {

    private Context mContext;
    private final String[] mNames;
    private final int[] mColors;
    private final int mNColors;
    private int mCols;
    private int mRows;
    private final Paint mPaint;
    private final MaskFilter mEmboss;
    private final MaskFilter mReverse;
    private final boolean mVertical;
    private final boolean mColOrder;
    private int mColor;
    private int mColorIndex;
    private int mSwatchSize;

    public PaletteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mNames = getResources().getStringArray(R.array.palette);
        mNColors = mNames.length;
        mColors = new int[mNColors];
        // Each palette entry is "name=RRGGBB" in hex.
        for (int i = 0; i < mNColors; i += 1) {
            String[] nc = mNames[i].split("=");
            mNames[i] = nc[0];
            // Six hex digits parse with a zero alpha byte, so the OR forces the color fully
            // opaque; an entry without "=" throws when nc[1] is read.
            mColors[i] = Integer.parseInt(nc[1], 16) | 0xFF000000;
        }

        final TypedArray styled = context.getTheme().obtainStyledAttributes (
            attrs, R.styleable.PaletteView, 0, 0);
        try {
            mSwatchSize = styled.getInt(R.styleable.PaletteView_swatchSize, 32);
            // Orientation value 0, also the default, means vertical; any other value means
            // horizontal.
            mVertical = styled.getInt(R.styleable.PaletteView_orientation, 0) == 0;
            // A vertical palette is three columns wide and filled row by
            // row; a horizontal palette is three rows tall and filled
            // column by column.
            if (mVertical) {
                mCols = 3;
                // For example, 10 colors in 3 columns need ceil(10/3) = 4 rows, and the last row
                // holds a single swatch.
                mRows = (int) Math.ceil((float) mNColors / mCols);
                mColOrder = true;
            } else {
                mRows = 3;
                mCols = (int) Math.ceil((float) mNColors / mRows);
                mColOrder = false;
            }
        } finally {
            styled.recycle();
        }

        mPaint = new Paint();
        App.makeEmbossWork(this);
        mEmboss = new EmbossMaskFilter(new float[] { 1, 1, 1 }, 0.4f, 6, 3.5f);
        mReverse = new EmbossMaskFilter(new float[] { -1, -1, 1 }, 0.4f, 6, 3.5f);

        ColorManager.addListener(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's measure specs are ignored and the exact grid size is requested: 3 columns
        // by 4 rows at swatch size 32 gives 96 by 128.
        int wid = mCols * mSwatchSize;
        int hei = mRows * mSwatchSize;
        setMeasuredDimension(wid, hei);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = 0f;
        for (int row = 0; row < mRows; row += 1) {
            float x = 0f;
            for (int col = 0; col < mCols; col += 1) {
                int i;
                // Row-major when mColOrder is set, column-major otherwise; with 3 rows, row 1 and
                // column 2 give index 3*2+1 = 7.
                if (mColOrder)
                    i = mCols * row + col;
                else
                    i = mRows * col + row;
                // Cells past the last color in a partly filled row or column stay blank.
                if (i < mNColors) {
                    mPaint.setColor(mColors[i]);
                    // The reversed light direction makes the selected swatch look pressed in.
                    mPaint.setMaskFilter(i == mColorIndex ? mReverse : mEmboss);
                    canvas.drawRect(x, y, x + mSwatchSize, y + mSwatchSize, mPaint);
                }
                x += mSwatchSize;
            }
            y += mSwatchSize;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the finger lift picks a color; returning true for every event keeps the gesture's
        // later events, including ACTION_UP, coming to this view.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            int col = x / mSwatchSize;
            int row = y / mSwatchSize;
            int i;
            if (mColOrder)
                i = mCols * row + col;
            else
                i = mRows * col + row;
            // Negative coordinates are checked apart because integer division truncates toward
            // zero, so x = -5 still gives column 0; the other checks reject points beyond the grid
            // and empty cells.
            if (x >= 0 && y >= 0 && col < mCols && row < mRows
                    && i >= 0 && i < mNColors) {
                App.playSound(mContext, App.SOUND_GETPAINT);
                mColorIndex = i;
                mColor = mColors[i];
                ColorManager.colorChanged(this, mColor, i);
                invalidate();
            }
        }
        return true;
    }

    private int indexOfColor(int color) {
        for (int i = 0; i < mNColors; i += 1)
            if (mColors[i] == color)
                return i;
        // -1 tells the caller the color is not in the palette.
        return -1;
    }

    public void setSwatchSize(int size) {
        mSwatchSize = size;
        // Triggers a new measure pass so onMeasure applies the new swatch size.
        requestLayout();
    }

    public int getColor(int n) {
        return mColors[n];
    }

    @Override
    public void OnColorChanged(Object src, Integer clr, Integer n) {
        // Broadcasts this view sent itself are skipped. For a color not in the palette, mColor
        // keeps its old value but mColorIndex becomes -1, so no swatch is drawn pressed.
        if (src != this && clr != null) {
            int i = indexOfColor(clr);
            if (i >= 0)
                mColor = clr;
            mColorIndex = i;
            invalidate();
        }
    }

}
