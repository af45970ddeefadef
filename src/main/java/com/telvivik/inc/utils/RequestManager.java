package com.telvivik.inc.utils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.telvivik.inc.application.MyApplication;

/**
 * The app's one Volley queue. Requests carry the screen that made them as tag.
 */
public class RequestManager {

	private static RequestQueue queue;

	private static synchronized RequestQueue getQueue() {
		if (queue == null) {
			queue = Volley.newRequestQueue(MyApplication.getInstance());
		}
		return queue;
	}

	public static void addRequest(Request<?> request, Object tag) {
		if (tag != null) {
			request.setTag(tag);
		}
		getQueue().add(request);
	}

	public static void cancelAll(Object tag) {
		getQueue().cancelAll(tag);
	}
}
