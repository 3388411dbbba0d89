/*
 * Reuses SeekBar's drawing and progress logic by swapping width and height in measuring and
 * sizing, then rotating the canvas, while onTouchEvent and trackTouch replace its touch handling.
 * The caller's listener is wrapped so changes that trackTouch makes through the public setProgress
 * still reach it as user changes.
 */
package com.raldeza.music.cloud.equalizer;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar drawn and touched upright, 0 at the bottom. A touch sets the progress from its height
 * and the listener hears it as coming from the user.
 */
public class MobaseVerticalSeekBar extends SeekBar {

	/**
	 * The caller's listener; onTouchEvent calls its start and stop directly, since SeekBar's own
	 * touch handling never runs here.
	 */
	private OnSeekBarChangeListener listener;
	/**
	 * Set only around trackTouch's setProgress call, which SeekBar reports with fromUser false;
	 * the wrapper ORs it in.
	 */
	private boolean touching;

	public MobaseVerticalSeekBar(Context context) {
		super(context);
	}

	public MobaseVerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		listener = l;
		// A null listener clears SeekBar's listener too.
		super.setOnSeekBarChangeListener(l == null ? null : new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (listener != null) {
					listener.onProgressChanged(seekBar, progress, fromUser || touching);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				if (listener != null) {
					listener.onStartTrackingTouch(seekBar);
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (listener != null) {
					listener.onStopTrackingTouch(seekBar);
				}
			}
		});
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// SeekBar measures itself as a horizontal bar with the specs swapped, then the result is
		// swapped back; for example, a bar measured 300 wide and 40 high ends up 40 wide and 300
		// high.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// SeekBar lays out its track as if horizontal, with the view's height as its length.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		// Places the thumb again along the upright track.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		canvas.rotate(-90);
		// After rotating by −90 and shifting by the height, drawing x from 0 to the height lands
		// at screen y from the height down to 0, so the track's start is at the bottom; drawing y
		// becomes screen x.
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			setPressed(true);
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			if (listener != null) {
				listener.onStartTrackingTouch(this);
			}
			trackTouch(event);
			break;
		case MotionEvent.ACTION_MOVE:
			trackTouch(event);
			break;
		case MotionEvent.ACTION_UP:
			// The release point still sets the progress before the stop call.
			trackTouch(event);
			setPressed(false);
			if (listener != null) {
				listener.onStopTrackingTouch(this);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancel keeps the last progress.
			setPressed(false);
			if (listener != null) {
				listener.onStopTrackingTouch(this);
			}
			break;
		default:
			break;
		}
		// Returns true even on cancel, so every event of the gesture comes here.
		return true;
	}

	private void trackTouch(MotionEvent event) {
		// Turned upright, the track's start (left padding) is at the bottom.
		int available = getHeight() - getPaddingLeft() - getPaddingRight();
		float fromBottom = getHeight() - getPaddingLeft() - event.getY();
		// For example, height 500 with left and right padding 20 gives available 460; a touch at y
		// 250 gives fromBottom 230, scale 0.5, and progress 50 of max 100. Touches past either end
		// clamp to 0 or max.
		float scale = available <= 0 ? 0f : Math.max(0f, Math.min(1f, fromBottom / available));
		touching = true;
		setProgress(Math.round(scale * getMax()));
		touching = false;
	}
}
