/*
 * Shows text in the monospace typeface so every character has the same advance. Under the real
 * text it draws a faint copy with each digit turned into 8, until setHidden turns that off.
 * setTextWidth widens the measured width to that many pixels per character when the text would
 * otherwise be narrower.
 */
package com.telvivik.inc.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A digit display: fixed-width digits, with the unlit "8" segments drawn faintly behind them
 * until setHidden().
 */
public class LEDView extends TextView {

	private int textWidth;
	private boolean showUnlit = true;

	public LEDView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(Typeface.MONOSPACE);
	}

	/** The width each digit takes, in pixels. */
	public void setTextWidth(int width) {
		textWidth = width;
		requestLayout();
	}

	/** Stops drawing the unlit segments. */
	public void setHidden() {
		showUnlit = false;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Only widens the view. With width 30 and "12.5" (four characters), it asks for 120 px
		// plus padding, still limited by the parent's spec through resolveSize.
		int width = textWidth * length() + getCompoundPaddingLeft() + getCompoundPaddingRight();
		if (width > getMeasuredWidth()) {
			setMeasuredDimension(resolveSize(width, widthMeasureSpec), getMeasuredHeight());
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (showUnlit && length() > 0) {
			// A copy of the text paint, so the alpha change leaves the paint of the real text
			// alone.
			Paint unlit = new Paint(getPaint());
			unlit.setColor(getCurrentTextColor());
			unlit.setAlpha(40);
			// Only digits become 8, so a point or letter is drawn faintly in the same place as the
			// real one. The monospace face keeps both strings aligned.
			String segments = getText().toString().replaceAll("[0-9]", "8");
			canvas.drawText(segments, getCompoundPaddingLeft(), getBaseline(), unlit);
		}
		// Drawn after the faint layer so the lit digits cover it.
		super.onDraw(canvas);
	}
}
