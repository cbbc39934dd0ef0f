package com.evbemex.kcb;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.MotionEvent;

public class MotionUtil {
	/**
	 * Gets the size of the detected touch, using
	 * {@link android.view.MotionEvent#getTouchMajor()} on API 9 and later and
	 * {@link android.view.MotionEvent#getSize()} before that.
	 * 
	 * @param event
	 *            the MotionEvent
	 * @return the touch size
	 */
	@TargetApi(9)
	public static float getTouchSize(MotionEvent event) {
		// getTouchMajor exists only from API 9. getSize returns a normalized value rather than
		// pixels, so callers see different scales.
		return (Build.VERSION.SDK_INT < 9) ? event.getSize() : event
				.getTouchMajor();
	}
}
