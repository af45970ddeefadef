/*
 * Draws a colour wheel centred in the view and sized to its smaller side, over a dark background,
 * and reports the colour under each touch. Every touch event (down, move or up) moves a marker
 * ring there. It then sends the listener the colour as an int, as six lowercase hex digits without
 * alpha, and the touch point. setDefaultColor places the marker without reporting, so a saved
 * point can be shown again.
 */
package com.telvivik.inc.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A colour wheel: the hue is the angle around the centre, the saturation the distance from it.
 * Outside the wheel lies the background colour 212421.
 */
public class ColorPicker extends View {

	public interface OnColorChangedListener {
		void onColorChanged(int color, String hexStrColor, float x, float y);
	}

	private static final int BACKGROUND = 0xFF212421;
	/**
	 * Red is repeated at the end so the sweep gradient wraps round without a seam.
	 */
	private static final int[] HUES = { Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE,
			Color.MAGENTA, Color.RED };

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnColorChangedListener listener;
	/**
	 * -1 means no marker yet; onDraw draws one only once markerX is zero or more.
	 */
	private float markerX = -1;
	private float markerY = -1;

	public ColorPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnColorChangedListennerD(OnColorChangedListener listener) {
		this.listener = listener;
	}

	/** Moves the marker to (x, y) and redraws; reports nothing. */
	public void setDefaultColor(float x, float y) {
		markerX = x;
		markerY = y;
		invalidate();
	}

	private int colorAt(float x, float y) {
		float radius = Math.min(getWidth(), getHeight()) / 2f;
		double dx = x - getWidth() / 2f;
		double dy = y - getHeight() / 2f;
		double distance = Math.hypot(dx, dy);
		// Touches outside the circle, or before the view has a size, give the background colour,
		// the same colour drawn there.
		if (radius <= 0 || distance > radius) {
			return BACKGROUND;
		}
		// atan2 gives -180..180 degrees, with y growing downwards. Adding 360 and taking the
		// remainder maps it to 0..360, running clockwise from the right like the sweep gradient. A
		// point straight below the centre (dx 0, dy 10) gives 90.
		float hue = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
		// Saturation is distance over radius: 0 (white) at the centre and 1 at the rim, at full
		// brightness. Halfway out at hue 0 gives HSV (0, 0.5, 1), a pale red near ff8080.
		return Color.HSVToColor(new float[] { hue, (float) (distance / radius), 1f });
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		setDefaultColor(x, y);
		int color = colorAt(x, y);
		if (listener != null) {
			// Masking with 0xFFFFFF drops the alpha byte, so opaque red 0xFFFF0000 becomes
			// "ff0000", the form ColorAdapter parses after adding '#'.
			listener.onColorChanged(color, String.format("%06x", color & 0xFFFFFF), x, y);
		}
		// Consumes every event so the moves after the first touch keep coming to this view.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(BACKGROUND);
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float radius = Math.min(cx, cy);
		if (radius <= 0) {
			return;
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setShader(new SweepGradient(cx, cy, HUES, null));
		canvas.drawCircle(cx, cy, radius, paint);
		// A white-to-transparent radial gradient laid over the hues fades them towards white at
		// the centre, roughly matching the saturation colorAt computes.
		paint.setShader(new RadialGradient(cx, cy, radius, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP));
		canvas.drawCircle(cx, cy, radius, paint);
		paint.setShader(null);
		if (markerX >= 0) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(3);
			paint.setColor(Color.BLACK);
			// A fixed 10-pixel ring, not scaled by screen density.
			canvas.drawCircle(markerX, markerY, 10, paint);
		}
	}
}
