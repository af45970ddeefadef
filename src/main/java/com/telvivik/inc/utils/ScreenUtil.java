package com.telvivik.inc.utils;

import android.content.res.Resources;

public class ScreenUtil {

	/**
	 * Density-independent pixels to pixels on this screen, rounded.
	 */
	public static int dip2px(float dip) {
		return (int) (dip * Resources.getSystem().getDisplayMetrics().density + 0.5f);
	}
}
