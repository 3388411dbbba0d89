/*
 * Turns a list's raw touches into three gestures: a click on a remove view, a drag and drop by the
 * handle, and scrolling at the edges while dragging. The press decides ownership: onTouch records
 * a pending remove, or a pending or started drag. Moves past the touch slop then start or cancel
 * those, and the release calls the list's RemoveListener or DropListener after reset clears all
 * state. The list calls isControlAt from its intercept so the press reaches this listener, and
 * reads isDragging, getDragPosition and getTargetPosition to shade rows.
 */
package com.raldeza.music.cloud.dragdrop;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;

/**
 * The touch listener of a MobaseDragSortListView. A press on a row's drag handle starts a drag
 * (drag start mode 0 at once, any other mode once the finger moves); the release over a row
 * drops the dragged row there. Near the top or bottom quarter of the list the list scrolls at the
 * list's DragScrollProfile speed. A click on a row's remove view removes that row. Other touches are
 * left to the list.
 */
public class DragController implements View.OnTouchListener {

	/**
	 * The delay between auto-scroll steps and the time one step covers: distance = speed (px per
	 * ms) × 16, so a speed of 0.5 moves 8 px a step.
	 */
	private static final int FRAME_MS = 16;

	private final MobaseDragSortListView list;
	private final int touchSlop;
	private int dragHandleId;
	private int clickRemoveId;
	private boolean sortEnabled;
	private boolean sortOnDropEnabled = true;
	private int dragStartMode;

	/**
	 * All positions are list positions, with INVALID_POSITION meaning none. pendingDrag and
	 * pendingRemove hold a pressed row until the finger moves or lifts; dragPosition and
	 * targetPosition are set only while dragging.
	 */
	private int dragPosition = AdapterView.INVALID_POSITION;
	private int targetPosition = AdapterView.INVALID_POSITION;
	private int pendingDrag = AdapterView.INVALID_POSITION;
	private int pendingRemove = AdapterView.INVALID_POSITION;
	private boolean dragging;
	private float downX, downY, lastY;
	/**
	 * The uptime when the current edge scroll began, or 0 when none runs. The profile gets the
	 * time elapsed since then as t.
	 */
	private long scrollStart;

	/**
	 * Reposts itself every frame while a drag lasts and the finger stays in an edge zone. This
	 * keeps the list scrolling when the finger holds still and no move events arrive.
	 */
	private final Runnable scroller = new Runnable() {
		@Override
		public void run() {
			if (dragging && scrollStep()) {
				list.postDelayed(this, FRAME_MS);
			}
		}
	};

	public DragController(MobaseDragSortListView list) {
		this.list = list;
		// The distance in pixels a finger may wander before it counts as a move, scaled for the
		// screen.
		touchSlop = ViewConfiguration.get(list.getContext()).getScaledTouchSlop();
	}

	public void setDragHandleId(int id) {
		dragHandleId = id;
	}

	public void setClickRemoveId(int id) {
		clickRemoveId = id;
	}

	/** Sorting while dragging; a drop is reported when this or sort on drop is on. */
	public void setSortEnabled(boolean enabled) {
		sortEnabled = enabled;
	}

	public void setSortOnDropEnabled(boolean enabled) {
		sortOnDropEnabled = enabled;
	}

	/** 0: a drag starts on the press of the handle; other values: once the pressed finger moves. */
	public void setDragStartMode(int mode) {
		dragStartMode = mode;
	}

	/** Only click removal exists here, so the mode is not read. */
	public void setRemoveMode(int mode) {
	}

	boolean isDragging() {
		return dragging;
	}

	int getDragPosition() {
		return dragPosition;
	}

	int getTargetPosition() {
		return targetPosition;
	}

	/** The position of the row at (x, y) when the view with the given id in that row is there. */
	private int rowWithViewAt(int id, int x, int y) {
		int position = list.pointToPosition(x, y);
		// An id of 0 means no view id was set, so no view can match.
		if (id == 0 || position == AdapterView.INVALID_POSITION) {
			return AdapterView.INVALID_POSITION;
		}
		// The child index is the position minus the first visible position.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		View target = row == null ? null : row.findViewById(id);
		// A hidden or gone view doesn't count, so a row can hide its handle or remove view to opt
		// out.
		if (target == null || target.getVisibility() != View.VISIBLE) {
			return AdapterView.INVALID_POSITION;
		}
		Rect rect = new Rect();
		// The drawing rect is in the target's own coordinates; offsetting it puts it in the list's
		// coordinates, the same ones as x and y.
		target.getDrawingRect(rect);
		list.offsetDescendantRectToMyCoords(target, rect);
		return rect.contains(x, y) ? position : AdapterView.INVALID_POSITION;
	}

	boolean isControlAt(int x, int y) {
		// The remove view counts whether or not dragging is enabled, but the handle counts only
		// while it is, matching the order of checks on a press in onTouch.
		return rowWithViewAt(clickRemoveId, x, y) != AdapterView.INVALID_POSITION
				|| (list.isDragEnabled() && rowWithViewAt(dragHandleId, x, y) != AdapterView.INVALID_POSITION);
	}

	/** The row at height y, the nearest one when y falls between rows or outside them. */
	private int rowAtY(float y) {
		int count = list.getChildCount();
		for (int i = 0; i < count; i++) {
			// Children run top to bottom, and the first one whose bottom lies below y wins. For
			// example, with bottoms 100, 200, 300 and first visible position 10: y 150 gives 11, y
			// 20 gives 10, and y 350 falls through to 12.
			if (y < list.getChildAt(i).getBottom()) {
				return list.getFirstVisiblePosition() + i;
			}
		}
		// With no children there is no row, and a drop is then not reported.
		return count == 0 ? AdapterView.INVALID_POSITION : list.getFirstVisiblePosition() + count - 1;
	}

	private void startDrag(int position) {
		dragging = true;
		dragPosition = position;
		targetPosition = position;
		scrollStart = 0;
		if (list.getParent() != null) {
			// Keeps a scrolling parent from taking the gesture over during the drag.
			list.getParent().requestDisallowInterceptTouchEvent(true);
		}
		list.invalidate();
	}

	/** Scrolls one frame when the finger is in an edge zone; false when it is not. */
	private boolean scrollStep() {
		MobaseDragSortListView.DragScrollProfile profile = list.getDragScrollProfile();
		int height = list.getHeight();
		float zone = height / 4f;
		// For example, height 800 gives zone 200: lastY 50 gives (200 − 50) / 200 = 0.75 at the
		// top, lastY 700 gives (700 − 600) / 200 = 0.5 at the bottom, and anything in between
		// gives 0.
		float w = lastY < zone ? (zone - lastY) / zone : lastY > height - zone ? (lastY - (height - zone)) / zone : 0f;
		if (profile == null || w <= 0f || zone <= 0f) {
			// Leaving the zone restarts the clock, so the next edge scroll starts again at t = 0.
			scrollStart = 0;
			return false;
		}
		long now = SystemClock.uptimeMillis();
		if (scrollStart == 0) {
			scrollStart = now;
		}
		float distance = profile.getSpeed(Math.min(w, 1f), now - scrollStart) * FRAME_MS;
		// One step never moves more than the list's height.
		int dy = (int) Math.min(distance, height);
		// The top zone scrolls toward earlier rows (negative), the bottom zone toward later ones.
		list.scrollListBy(lastY < zone ? -dy : dy);
		// Rows have moved under a finger that may not have moved, so the target is taken again.
		targetPosition = rowAtY(lastY);
		list.invalidate();
		return true;
	}

	private void reset() {
		// Stops any posted scroll step, so none runs after the drag has ended.
		list.removeCallbacks(scroller);
		dragging = false;
		dragPosition = AdapterView.INVALID_POSITION;
		targetPosition = AdapterView.INVALID_POSITION;
		pendingDrag = AdapterView.INVALID_POSITION;
		pendingRemove = AdapterView.INVALID_POSITION;
		list.invalidate();
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Clears anything left from a gesture that ended without an up or cancel reaching
			// here.
			reset();
			downX = ev.getX();
			downY = lastY = ev.getY();
			// When a remove view and a handle are both under the finger, the remove view wins.
			pendingRemove = rowWithViewAt(clickRemoveId, x, y);
			if (pendingRemove != AdapterView.INVALID_POSITION) {
				return true;
			}
			int handleRow = list.isDragEnabled() ? rowWithViewAt(dragHandleId, x, y) : AdapterView.INVALID_POSITION;
			if (handleRow == AdapterView.INVALID_POSITION) {
				// Returning false leaves the press to the list, so rows still click and the list
				// still scrolls.
				return false;
			}
			if (dragStartMode == 0) {
				startDrag(handleRow);
			} else {
				pendingDrag = handleRow;
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			boolean moved = Math.hypot(ev.getX() - downX, ev.getY() - downY) > touchSlop;
			if (pendingRemove != AdapterView.INVALID_POSITION) {
				if (moved) {
					// Moving past the slop turns the click into nothing, but the gesture stays
					// consumed until the finger lifts.
					pendingRemove = AdapterView.INVALID_POSITION;
				}
				return true;
			}
			if (pendingDrag != AdapterView.INVALID_POSITION && moved) {
				startDrag(pendingDrag);
				pendingDrag = AdapterView.INVALID_POSITION;
			}
			if (!dragging) {
				// A drag that is pending (start mode not 0, finger still within the slop) keeps
				// the gesture here.
				return pendingDrag != AdapterView.INVALID_POSITION;
			}
			lastY = ev.getY();
			targetPosition = rowAtY(lastY);
			// Removed before reposting so only one chain of scroll steps runs.
			list.removeCallbacks(scroller);
			if (scrollStep()) {
				list.postDelayed(scroller, FRAME_MS);
			}
			list.invalidate();
			return true;
		case MotionEvent.ACTION_UP:
			if (pendingRemove != AdapterView.INVALID_POSITION) {
				int which = pendingRemove;
				// State is cleared before the listener runs, so the listener's adapter changes
				// redraw without shading.
				reset();
				if (list.getRemoveListener() != null) {
					list.getRemoveListener().remove(which);
				}
				return true;
			}
			if (dragging) {
				int from = dragPosition;
				// The target is taken from the release height, not from the last targetPosition.
				int to = rowAtY(ev.getY());
				reset();
				// drop is called even when from equals to.
				if ((sortEnabled || sortOnDropEnabled) && to != AdapterView.INVALID_POSITION
						&& list.getDropListener() != null) {
					list.getDropListener().drop(from, to);
				}
				return true;
			}
			boolean wasPending = pendingDrag != AdapterView.INVALID_POSITION;
			reset();
			// A handle press that never moved past the slop ends here without a drop, but it is
			// still consumed.
			return wasPending;
		case MotionEvent.ACTION_CANCEL:
			boolean mine = dragging || pendingDrag != AdapterView.INVALID_POSITION
					|| pendingRemove != AdapterView.INVALID_POSITION;
			reset();
			return mine;
		default:
			// Other actions, such as a second finger, are consumed only during a drag.
			return dragging;
		}
	}
}
