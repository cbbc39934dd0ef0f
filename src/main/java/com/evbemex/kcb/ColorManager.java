/*
 * Holds the current color and its index as process-wide static state. Each change is broadcast to
 * the registered listeners in the order they were added.
 */
package com.evbemex.kcb;

import java.util.ArrayList;

public class ColorManager {
	public static final int COLOR_PICKED = -1;
	public static final int COLOR_RANDOM = -2;
	public static final int COLOR_MAGIC = -3;
	
	private static final ArrayList<OnColorChangedListener> mListeners = new ArrayList<OnColorChangedListener>();
	
	private static int mColor;
	private static int mIndex;
	
	public static void addListener(OnColorChangedListener listener) {
		mListeners.add(listener);
	}
	
	/**
	 * Stores only the arguments that are not null, but passes all three, nulls included, to each
	 * listener. A listener added twice is called twice.
	 */
	public static void colorChanged(Object source, Integer color, Integer index) {
		if (color != null) mColor = color;
		if (index != null) mIndex = index;
		for (OnColorChangedListener l: mListeners) {
			l.OnColorChanged(source, color, index);
		}
	}
	
	/**
	 * Rebroadcasts the stored color and index with a null source.
	 */
	public static void colorChanged() {
		colorChanged(null, mColor, mIndex);
	}
	
	/**
	 * Sends COLOR_RANDOM as the index, so listeners can tell a random pick apart.
	 */
	public static int useRandomColor(Object source) {
		int color = ColorUtil.randomColor();
		colorChanged(source, color, COLOR_RANDOM);
		return color;
	}

	public static int getColor() {
		return mColor;
	}
	
	public static int getIndex() {
		return mIndex;
	}
	
	public interface OnColorChangedListener {
		public void OnColorChanged(Object source, Integer color, Integer index);
	}
}
