/*
 * Draws a circle filling the shorter side of its bounds, then either a plus or a two-stroke tick
 * sized to half the radius, chosen by mTickMode. toggle flips the mode and asks for a redraw.
 * setAlpha and setColorFilter apply to both paints at once.
 */
package com.zalrelia.chatapp;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A filled circle in one color with a plus, or a tick in tick mode, drawn over it in the other
 * color. Starts as a plus; toggle() switches between the two.
 */
public class TickPlusDrawable extends Drawable {

	private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean mTickMode = false;

	/**
	 * @param strokeWidth width of the plus and tick lines in pixels
	 * @param color fill color of the circle
	 * @param otherColor color of the plus and tick lines
	 */
	public TickPlusDrawable(int strokeWidth, int color, int otherColor) {
		circlePaint.setStyle(Paint.Style.FILL);
		circlePaint.setColor(color);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
		linePaint.setStrokeWidth(strokeWidth);
		linePaint.setColor(otherColor);
	}

	@Override
	public void draw(Canvas canvas) {
		Rect b = getBounds();
		float cx = b.exactCenterX();
		float cy = b.exactCenterY();
		// For bounds of 100 by 60 the radius is 30 and d is 15, so the plus arms reach 15 pixels
		// each way from the centre.
		float r = Math.min(b.width(), b.height()) / 2f;
		canvas.drawCircle(cx, cy, r, circlePaint);
		float d = r / 2f;
		if (mTickMode) {
			// With d at 15 the tick runs from (cx-15, cy) down to (cx-3.75, cy+10.5) and up to
			// (cx+15, cy-9); y grows downward on a Canvas.
			canvas.drawLine(cx - d, cy, cx - d / 4f, cy + d * 0.7f, linePaint);
			canvas.drawLine(cx - d / 4f, cy + d * 0.7f, cx + d, cy - d * 0.6f, linePaint);
		} else {
			canvas.drawLine(cx - d, cy, cx + d, cy, linePaint);
			canvas.drawLine(cx, cy - d, cx, cy + d, linePaint);
		}
	}

	/**
	 * Switches between plus and tick and redraws.
	 */
	public void toggle() {
		mTickMode = !mTickMode;
		invalidateSelf();
	}

	/**
	 * True when the tick is shown, false for the plus.
	 */
	public boolean ismTickMode() {
		return mTickMode;
	}

	@Override
	public void setAlpha(int alpha) {
		circlePaint.setAlpha(alpha);
		linePaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		circlePaint.setColorFilter(cf);
		linePaint.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		// TRANSLUCENT because the corners outside the circle stay transparent and alpha can be
		// lowered.
		return PixelFormat.TRANSLUCENT;
	}
}
