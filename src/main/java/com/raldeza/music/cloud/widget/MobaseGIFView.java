/*
 * Draws three static bars in a square that is 20dp by default. Each bar stands on the bottom
 * padding edge, with a height that is a fixed fraction of the inner height.
 */
package com.raldeza.music.cloud.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The "now playing" mark on the playing row: a plain placeholder of three solid red bars of
 * different heights, standing on the bottom edge.
 */
public class MobaseGIFView extends View {

	/**
	 * Fractions of the inner height, from left to right.
	 */
	private static final float[] BAR_HEIGHTS = { 0.6f, 1f, 0.4f };
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MobaseGIFView(Context context) {
		this(context, null);
	}

	public MobaseGIFView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.RED);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int size = (int) (20 * getResources().getDisplayMetrics().density);
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float left = getPaddingLeft();
		float bottom = getHeight() - getPaddingBottom();
		float inner = bottom - getPaddingTop();
		// Three bars with a gap of half a bar between them.
		float bar = (getWidth() - getPaddingLeft() - getPaddingRight()) / 4f;
		for (int i = 0; i < BAR_HEIGHTS.length; i++) {
			// Bars start 1.5 bar widths apart, so three bars and two gaps use exactly the four
			// quarters; e.g. a 20px inner width gives 5px bars at x 0, 7.5 and 15.
			float x = left + i * bar * 1.5f;
			canvas.drawRect(x, bottom - inner * BAR_HEIGHTS[i], x + bar, bottom, paint);
		}
	}
}
