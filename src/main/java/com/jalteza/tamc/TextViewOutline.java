/*
 * Draws the text twice in each frame: first as a black stroke along the glyph edges, then as the
 * normal fill on top, which covers the inner half of that stroke.
 */
package com.jalteza.tamc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose text has a dark outline, so it stays readable over pictures and video.
 */
public class TextViewOutline extends TextView {

	private static final int OUTLINE_COLOR = Color.BLACK;
	private static final float OUTLINE_WIDTH_DP = 2f;

	public TextViewOutline(Context context) {
		super(context);
	}

	public TextViewOutline(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextViewOutline(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * TextView.onDraw sets the paint colour back to the text colour, and setTextColor would
	 * invalidate and redraw forever. So the outline pass is tinted with a colour filter on the paint
	 * itself, drawn as a stroke, and the paint is restored before the normal pass.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		Paint paint = getPaint();
		// Style, width, join and filter are saved because the paint is the view's own, and the
		// second pass must draw with it exactly as it was.
		Paint.Style style = paint.getStyle();
		float strokeWidth = paint.getStrokeWidth();
		Paint.Join join = paint.getStrokeJoin();
		ColorFilter filter = paint.getColorFilter();

		paint.setStyle(Paint.Style.STROKE);
		// Converts dp to pixels; at density 3.0 the stroke is 6 px wide, with half of it outside
		// each glyph edge.
		paint.setStrokeWidth(OUTLINE_WIDTH_DP * getResources().getDisplayMetrics().density);
		paint.setStrokeJoin(Paint.Join.ROUND);
		// SRC_IN keeps each pixel's alpha but replaces its colour with black, so antialiased edges
		// stay smooth.
		paint.setColorFilter(new PorterDuffColorFilter(OUTLINE_COLOR, PorterDuff.Mode.SRC_IN));
		super.onDraw(canvas);

		paint.setColorFilter(filter);
		paint.setStyle(style);
		paint.setStrokeWidth(strokeWidth);
		paint.setStrokeJoin(join);
		// Fill pass over the outline, with the paint restored to its state before onDraw.
		super.onDraw(canvas);
	}
}
