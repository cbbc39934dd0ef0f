package com.evbemex.kcb;

import android.graphics.Bitmap;

/**
 * Interface indicating that a class can provide a thumbnail image.
 */
public interface HasThumbnail {
	/**
	 * This interface fixes no size or lifetime for the returned bitmap.
	 */
	public Bitmap getThumbnail();
}
