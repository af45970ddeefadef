/*
 * Holds the Context given at construction in a private field.
 */
package com.telvivik.inc.base;

import android.content.Context;

public class Resources {

	private Context mContext;

	public Resources(Context ctx) {
		mContext = ctx;
	}
}
