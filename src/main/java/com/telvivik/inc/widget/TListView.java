/*
 * Adds a pull-down header to a list and turns a long enough downward drag that starts while the
 * first row shows into one onRefresh call. The refreshing flag blocks further calls until
 * onRefreshComplete clears it, so the owner has to call it when its work ends or no later pull
 * fires. Size changes are passed on to the same listener.
 */
package com.telvivik.inc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.ListView;

import com.telvivik.inc.R;
import com.telvivik.inc.utils.ScreenUtil;

/**
 * A list with a pull-down header: pulling the top of the list down far enough calls onRefresh,
 * and onRefreshComplete readies the header for the next pull.
 */
public class TListView extends ListView {

	public interface OnRefreshListener {
		void onFinishInflate();

		void onRefresh();

		void onSizeChanged();

		void onBlankSingleClick();

		void onBlankDoubleClick();
	}

	private OnRefreshListener refreshListener;
	/**
	 * -1 means no pull is being tracked; a press that starts away from the top of the list leaves
	 * it at -1.
	 */
	private float downY = -1;
	private boolean refreshing;

	public TListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		addHeaderView(LayoutInflater.from(context).inflate(R.layout.listview_refresh, this, false), null, false);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	public void onRefreshComplete(int count) {
		refreshing = false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = getFirstVisiblePosition() == 0 ? event.getY() : -1;
			break;
		case MotionEvent.ACTION_UP:
			// The drag must be longer than 60 dp in pixels, and the downY check drops presses that
			// began away from the top.
			if (downY >= 0 && !refreshing && event.getY() - downY > ScreenUtil.dip2px(60)
					&& refreshListener != null) {
				refreshing = true;
				refreshListener.onRefresh();
			}
			downY = -1;
			break;
		default:
			break;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (refreshListener != null) {
			refreshListener.onSizeChanged();
		}
	}
}
