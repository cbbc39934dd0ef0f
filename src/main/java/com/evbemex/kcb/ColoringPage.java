/*
 * Builds one coloring page from a page element of a book's XML, reading its size and its list of
 * masks. Every image path comes from the book id plus the page id. Each mask adds a PNG name, an
 * opaque ARGB color and a bounding rectangle, stored at the same index in three parallel arrays. A
 * page with no masks is blank: its thumbnail is drawn at runtime and the mask arrays stay null.
 * Images are loaded through App on each getter call, using the book's asset flag.
 */
package com.evbemex.kcb;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.evbemex.keacoloringbook.R;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ColoringPage implements HasThumbnail {

	private boolean mAsset;
	private ColoringBook mBook;
	private String mId;
	private int mWidth;
	private int mHeight;
	private boolean mIsBlank;
	private String mPath;
	private int mNMasks;
	private int[] mColors;
	private String[] mMaskFiles;
	private Rect[] mMaskRects;
	
	public ColoringPage(ColoringBook book, Element elemPage) {
		mBook = book;
		mAsset = book.isAsset();
		mId = DOMUtil.attr(elemPage, "id", "");
		mWidth = DOMUtil.attr(elemPage, "w", 0);
		mHeight = DOMUtil.attr(elemPage, "h", 0);
		mPath = mBook.getId() + "/" + mId;
		NodeList masks = elemPage.getElementsByTagName("mask");
		mNMasks = masks.getLength();
		mIsBlank = mNMasks == 0;
		
		if (!mIsBlank) {
			mMaskFiles = new String[mNMasks];
			mColors = new int[mNMasks];
			mMaskRects = new Rect[mNMasks];
			for (int i = 0; i < mNMasks; i++) {
				Element mask = (Element)masks.item(i);
				String rgb = DOMUtil.attr(mask, "rgb", "");
				int x = DOMUtil.attr(mask, "x", 0);
				int y = DOMUtil.attr(mask, "y", 0);
				int w = DOMUtil.attr(mask, "w", 0);
				int h = DOMUtil.attr(mask, "h", 0);
				// The rgb text doubles as the file key: for path "b/p" and rgb "ff0000" the mask
				// file is "b/p.ff0000.png".
				mMaskFiles[i] = mPath + "." + rgb + ".png";
				// Base-16 parsing gives the 24-bit RGB, and OR-ing 0xFF000000 forces full alpha,
				// so "ff0000" becomes 0xFFFF0000.
				mColors[i] = Integer.parseInt(rgb, 16) | 0xFF000000;
				// Rect takes right and bottom edges, so the width and height are added to the
				// origin.
				mMaskRects[i] = new Rect(x, y, x+w, y+h);
			}
		}
	}
	
	public String getId() {
		return mId;
	}
	
	public ColoringBook getBook() {
		return mBook;
	}
	
	private Bitmap getBlankThumbnail() {
		Bitmap bmp = App.getBitmap(R.drawable.blank);
		// copy returns a new mutable bitmap, so the label is drawn onto the copy and not onto the
		// decoded resource.
		bmp = bmp.copy(Bitmap.Config.RGB_565, true);
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		Canvas can = new Canvas(bmp);
		App.canvasText(can, App.getStr(R.string.draw_your_own), 0xFFCCCCCC, 42, w, w/2, h/2);
		return bmp;
	}
	
	private Bitmap getNormalThumbnail() {
		return App.getImage(mPath + ".tn.png", mAsset);
	}

	@Override
	public Bitmap getThumbnail() {
		return mIsBlank ? getBlankThumbnail() : getNormalThumbnail();
	}
	
	public Bitmap getColorMap() {
		return App.getImage(mPath + ".cm.png", mAsset);
	}

	public int[] getColors() {
		return mColors;
	}

	/**
	 * The index must be in 0 to getNMasks()-1 on a page that is not blank, because the mask arrays
	 * are null otherwise.
	 */
	public Bitmap getColorableMask(int i) {
		return App.getImage(mMaskFiles[i], mAsset, true);
	}
	
	public Bitmap getMask(int i) {
		Bitmap bmp = App.getImage(mMaskFiles[i], mAsset);
		// Only the alpha channel is kept as the mask, so the full-color bitmap is recycled at
		// once; the caller owns the returned mask.
		Bitmap mask = bmp.extractAlpha();
		bmp.recycle();
		return mask;
	}
	
	public Rect getMaskRect(int i) {
		return mMaskRects[i];
	}
	
	public int getNMasks() {
		return mNMasks;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}
	
	public void saveSurface(Bitmap bmp, String id) {
		App.putImage(bmp, mPath + "." + id + ".png");
	}
	
	/**
	 * Surfaces use the page's own naming, "<book>/<page>.<id>.png", and are always read with the
	 * asset flag false, whatever the book's flag.
	 */
	public Bitmap loadSurface(String id) {
		return App.getImage(mPath + "." + id + ".png", false, true);
	}

	public boolean isBlank() {
		return mIsBlank ;
	}
}
