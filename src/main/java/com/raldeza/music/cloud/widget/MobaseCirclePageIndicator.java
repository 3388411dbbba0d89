/*
 * Draws one dot per page of an attached ViewPager, filled for the selected page and outlined for
 * the rest. setViewPager reads the pager's current item and registers a page-change listener that
 * updates currentPage and redraws. The page count is read from the pager's adapter again on every
 * measure and draw, so with no pager or no adapter the view draws nothing. Dot centres are
 * radius*4 apart, and the row is centred horizontally.
 */
package com.raldeza.music.cloud.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one a page of the ViewPager it is given; the current page's dot is filled and the
 * others are rings. It follows the pager's page changes.
 */
public class MobaseCirclePageIndicator extends View {

	private ViewPager viewPager;
	private int currentPage = 0;
	private final float radius;
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MobaseCirclePageIndicator(Context context) {
		this(context, null);
	}

	public MobaseCirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		// The radius is 4dp and the stroke width is 1dp.
		radius = 4 * density;
		fillPaint.setColor(Color.WHITE);
		strokePaint.setColor(Color.GRAY);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(density);
	}

	public void setViewPager(ViewPager pager) {
		viewPager = pager;
		currentPage = pager.getCurrentItem();
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				currentPage = position;
				invalidate();
			}
		});
		// The page count may differ from the last measure, so the width has to be worked out
		// again.
		requestLayout();
		invalidate();
	}

	private int getPageCount() {
		return viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getPageCount();
		// Count dots of 2r each, plus count-1 gaps of 2r, plus 2px of slack; e.g. 3 pages at
		// density 1 give 24+16+2 = 42 plus padding.
		int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius + Math.max(0, count - 1) * radius * 2 + 2);
		int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + 2);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getPageCount();
		if (count == 0) {
			return;
		}
		float step = radius * 4;
		// Centres the row in the full width, ignoring horizontal padding; the first centre sits
		// half of the (count-1) steps left of the middle.
		float startX = (getWidth() - (count - 1) * step) / 2f;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < count; i++) {
			float cx = startX + i * step;
			if (i == currentPage) {
				canvas.drawCircle(cx, cy, radius, fillPaint);
			} else {
				// The ring is shrunk by half its stroke so that its outer edge matches the filled
				// dot's radius.
				canvas.drawCircle(cx, cy, radius - strokePaint.getStrokeWidth() / 2, strokePaint);
			}
		}
	}
}
