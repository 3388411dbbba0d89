/*
 * Holds the drag switch, listeners and scroll profile that a DragController reads, and draws the
 * drag's feedback over the rows. setFloatViewManager makes the controller both the touch listener
 * and the source for intercepting and drawing; until it is called, the list acts as a plain
 * ListView.
 */
package com.raldeza.music.cloud.dragdrop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged by their handle to another place, and removed by a click,
 * through a DragController. While a row is dragged it is shaded and the row under the finger is
 * marked; the listeners hear of the drop and the removal.
 */
public class MobaseDragSortListView extends ListView {

	public interface DropListener {
		/**
		 * from is the position pressed and to the row under the release point.
		 */
		void drop(int from, int to);
	}

	public interface RemoveListener {
		/**
		 * which is the position of the row whose remove view was clicked.
		 */
		void remove(int which);
	}

	/** Speed of the scroll near an edge, in pixels a millisecond; w is how deep (0..1) into the edge zone the finger is, t how long the scroll has run. */
	public interface DragScrollProfile {
		float getSpeed(float w, long t);
	}

	private DragController controller;
	/**
	 * When off, handles are ignored but remove clicks still work.
	 */
	private boolean dragEnabled = true;
	private DropListener dropListener;
	private RemoveListener removeListener;
	private DragScrollProfile scrollProfile;
	private final Paint draggedPaint = new Paint();
	private final Paint targetPaint = new Paint();

	public MobaseDragSortListView(Context context) {
		this(context, null);
	}

	public MobaseDragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		draggedPaint.setColor(0x5500AAFF);
		targetPaint.setColor(0x33FFFFFF);
	}

	public void setFloatViewManager(DragController controller) {
		this.controller = controller;
		// Replaces any other touch listener set on this list.
		setOnTouchListener(controller);
	}

	public void setDragEnabled(boolean enabled) {
		dragEnabled = enabled;
	}

	boolean isDragEnabled() {
		return dragEnabled;
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	DropListener getDropListener() {
		return dropListener;
	}

	public void setRemoveListener(RemoveListener listener) {
		removeListener = listener;
	}

	RemoveListener getRemoveListener() {
		return removeListener;
	}

	public void setDragScrollProfile(DragScrollProfile profile) {
		scrollProfile = profile;
	}

	DragScrollProfile getDragScrollProfile() {
		return scrollProfile;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// A press on a handle or a remove view is the controller's even when the row's views are
		// clickable; it then reaches the controller as this list's touch listener.
		if (controller != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN
				&& controller.isControlAt((int) ev.getX(), (int) ev.getY())) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Children are drawn first, so the shading lies over the rows.
		super.dispatchDraw(canvas);
		if (controller == null || !controller.isDragging()) {
			return;
		}
		// The target is shaded first and the dragged row last, so when both are the same row (as
		// at the start of a drag) the dragged colour lies on top.
		shade(canvas, controller.getTargetPosition(), targetPaint);
		shade(canvas, controller.getDragPosition(), draggedPaint);
	}

	private void shade(Canvas canvas, int position, Paint paint) {
		// getChildAt gives null for a row scrolled off screen or for INVALID_POSITION (a negative
		// index), and nothing is drawn then.
		View row = getChildAt(position - getFirstVisiblePosition());
		if (row != null) {
			canvas.drawRect(row.getLeft(), row.getTop(), row.getRight(), row.getBottom(), paint);
		}
	}
}
