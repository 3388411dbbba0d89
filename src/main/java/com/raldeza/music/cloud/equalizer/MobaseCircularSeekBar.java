/*
 * Draws a ring-shaped progress control and turns touches into progress values. progress and max
 * are the shared state: setProgress clamps and reports them, onDraw maps them to an arc angle, and
 * moveTo maps a touch angle back to progress, so the pointer lands under the finger. onTouchEvent
 * brackets each gesture with the listener's start and stop calls.
 */
package com.raldeza.music.cloud.equalizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A round seek bar: a circle, the progress as an arc clockwise from the top, and a pointer at its
 * end. A touch or drag moves the pointer to the touched angle and reports the new progress as
 * coming from the user; disabled, it takes no touches.
 */
public class MobaseCircularSeekBar extends View {

	public interface CircularSeekBarListener {
		void onProgressChanged(MobaseCircularSeekBar seekBar, int progress, boolean fromUser);
		void onStartTrackingTouch(MobaseCircularSeekBar seekBar);
		void onStopTrackingTouch(MobaseCircularSeekBar seekBar);
	}

	/**
	 * setMax keeps this at 1 or more, so the sweep in onDraw and the step in moveTo never divide
	 * by zero.
	 */
	private int max = 100;
	private int progress = 0;
	private int pointerAlphaOnTouch = 100;
	/**
	 * True from the press until the release or cancel; onDraw then draws the halo with
	 * pointerAlphaOnTouch.
	 */
	private boolean touching;
	private CircularSeekBarListener listener;
	private final float strokeWidth;
	private final float pointerRadius;
	private final RectF oval = new RectF();
	private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint haloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MobaseCircularSeekBar(Context context) {
		this(context, null);
	}

	public MobaseCircularSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		// Sizes are in dp converted to pixels; for example, density 2 gives a stroke of 8 px and a
		// pointer radius of 16 px.
		strokeWidth = 4 * density;
		pointerRadius = 8 * density;
		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setStrokeWidth(strokeWidth);
		circlePaint.setColor(Color.GRAY);
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStrokeWidth(strokeWidth);
		progressPaint.setStrokeCap(Paint.Cap.ROUND);
		progressPaint.setColor(Color.CYAN);
		pointerPaint.setColor(Color.CYAN);
		haloPaint.setColor(Color.CYAN);
	}

	public void setOnSeekBarChangeListener(CircularSeekBarListener listener) {
		this.listener = listener;
	}

	public void setMax(int max) {
		this.max = Math.max(1, max);
		// Lowering max below the progress pulls the progress down, and the listener hears this
		// with fromUser false.
		if (progress > this.max) {
			setProgress(this.max);
		}
		invalidate();
	}

	public int getProgress() {
		return progress;
	}

	/** Like SeekBar's, a change reaches the listener with fromUser false. */
	public void setProgress(int value) {
		setProgress(value, false);
	}

	private void setProgress(int value, boolean fromUser) {
		// With max 100, for example, 150 becomes 100 and −5 becomes 0.
		int clamped = Math.max(0, Math.min(max, value));
		// An unchanged value neither redraws nor calls the listener, so a finger resting on one
		// value doesn't repeat callbacks.
		if (clamped == progress) {
			return;
		}
		progress = clamped;
		invalidate();
		if (listener != null) {
			listener.onProgressChanged(this, progress, fromUser);
		}
	}

	public void setPointerColor(int color) {
		pointerPaint.setColor(color);
		invalidate();
	}

	public void setPointerHaloColor(int color) {
		haloPaint.setColor(color);
		invalidate();
	}

	/** The halo's alpha (0..255) while touched; given a colour, its own alpha is taken. */
	public void setPointerAlphaOnTouch(int alpha) {
		pointerAlphaOnTouch = alpha >= 0 && alpha <= 255 ? alpha : Color.alpha(alpha);
	}

	public void setCircleColor(int color) {
		circlePaint.setColor(color);
		invalidate();
	}

	public void setCircleProgressColor(int color) {
		progressPaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int preferred = (int) (200 * getResources().getDisplayMetrics().density);
		// Square: the smaller of the two resolved sizes, with 200 dp preferred.
		int size = Math.min(resolveSize(preferred, widthMeasureSpec), resolveSize(preferred, heightMeasureSpec));
		setMeasuredDimension(size, size);
	}

	private float radius() {
		// Leaves 1.5 pointer radii inside the padding so the halo, drawn at that radius, isn't cut
		// off. For example, 200 px wide with no padding and a pointer radius of 8 gives 100 − 12 =
		// 88.
		return Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom()) / 2f - pointerRadius * 1.5f;
	}

	private float centerX() {
		return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
	}

	private float centerY() {
		return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float r = radius();
		// When the view is too small to fit the halo, nothing is drawn.
		if (r <= 0) {
			return;
		}
		float cx = centerX();
		float cy = centerY();
		oval.set(cx - r, cy - r, cx + r, cy + r);
		canvas.drawCircle(cx, cy, r, circlePaint);
		// For example, progress 25 of 100 gives a sweep of 90°, an arc from the top (−90°) to the
		// right, and since sin 90° = 1 and cos 90° = 0, the pointer sits at (cx + r, cy).
		float sweep = 360f * progress / max;
		canvas.drawArc(oval, -90f, sweep, false, progressPaint);
		double angle = Math.toRadians(sweep);
		float px = cx + (float) (r * Math.sin(angle));
		// Minus because screen y grows downward.
		float py = cy - (float) (r * Math.cos(angle));
		// The halo's own alpha is saved and restored, so the touch alpha lasts only while
		// touching.
		int haloAlpha = haloPaint.getAlpha();
		if (touching) {
			haloPaint.setAlpha(pointerAlphaOnTouch);
		}
		canvas.drawCircle(px, py, pointerRadius * 1.5f, haloPaint);
		haloPaint.setAlpha(haloAlpha);
		canvas.drawCircle(px, py, pointerRadius, pointerPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			touching = true;
			if (getParent() != null) {
				// Keeps a scrolling parent from taking the drag away.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			if (listener != null) {
				listener.onStartTrackingTouch(this);
			}
			// The press itself jumps the pointer to the touched angle.
			moveTo(event.getX(), event.getY());
			return true;
		case MotionEvent.ACTION_MOVE:
			moveTo(event.getX(), event.getY());
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			touching = false;
			invalidate();
			if (listener != null) {
				listener.onStopTrackingTouch(this);
			}
			return true;
		default:
			// Other actions are consumed so the whole gesture stays here.
			return true;
		}
	}

	/** Sets the progress from the angle of (x, y) round the centre, 0 at the top, clockwise. */
	private void moveTo(float x, float y) {
		// Passing dx first and the upward dy second gives 0° at the top, growing clockwise. For
		// example, a touch right of the centre gives atan2(dx > 0, 0) = 90°, and round(90 / 360 ×
		// 100) = 25; a touch left of it gives −90° + 360 = 270°, so 75.
		double degrees = Math.toDegrees(Math.atan2(x - centerX(), centerY() - y));
		if (degrees < 0) {
			degrees += 360;
		}
		// Just left of the top, 359° gives round(99.7) = 100, the max, so the full ring is
		// reachable.
		setProgress((int) Math.round(degrees / 360 * max), true);
	}
}
