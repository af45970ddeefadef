/*
 * Sends a request through Volley whose body is a JSON string encoded as UTF-8. It turns the reply
 * bytes into text using the charset named in the response headers, or UTF-8 when none is named.
 * The text reaches the listener through Volley's delivery, on the main thread by default; failures
 * go to the error listener given to Request.
 */
package com.telvivik.inc.utils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

/**
 * POSTs a JSON body and delivers the reply as text.
 */
public class JsonStringRequest extends Request<String> {

	private final String body;
	private final Response.Listener<String> listener;

	public JsonStringRequest(int method, String url, String body, Response.Listener<String> listener,
			Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		this.body = body;
		this.listener = listener;
	}

	@Override
	public String getBodyContentType() {
		return "application/json; charset=utf-8";
	}

	@Override
	public byte[] getBody() {
		try {
			// A null body sends no body bytes.
			return body == null ? null : body.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		String text;
		try {
			// Falls back to UTF-8 only when the Content-Type names no charset. If the header names
			// a charset the platform does not know, the catch decodes with the platform default
			// instead.
			text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			text = new String(response.data);
		}
		return Response.success(text, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(String response) {
		listener.onResponse(response);
	}
}
