/*
 * Positions the panel from state and offset alone: panelTop maps offset 1 to top 0 and offset 0 to
 * the height minus the header. placePanel lays the panel out again at that top whenever either
 * value changes, outside the normal layout pass. onInterceptTouchEvent decides on ACTION_DOWN
 * whether the press belongs to the header, and claims a vertical drag once it passes the touch
 * slop. onTouchEvent then moves the offset while dragging and ends in setPanelState. DRAGGING is
 * only ever set inside onTouchEvent; setPanelState refuses it.
 */
package com.raldeza.music.cloud.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Holds two children: the content (first) and a panel (second) that slides up over it. Collapsed,
 * only the panel's header strip shows at the bottom, below the content; expanded, the panel covers
 * the content; hidden, there is no panel. The header strip is the panel's first visible child
 * (68dp when it has none of a usable height). Dragging the header moves the panel and a release
 * settles it on the nearer end; a tap on the collapsed header expands it. setPanelState lays the
 * panel out at once and reports to the listener before it returns.
 */
public class MobaseSlidingUpPanelLayout extends ViewGroup {

	/**
	 * ANCHORED takes the same offset as EXPANDED, 1.
	 */
	public enum PanelState { EXPANDED, COLLAPSED, ANCHORED, HIDDEN, DRAGGING }

	public interface PanelSlideListener {
		void onPanelSlide(View panel, float slideOffset);
		void onPanelCollapsed(View panel);
		void onPanelExpanded(View panel);
		void onPanelAnchored(View panel);
		void onPanelHidden(View panel);
	}

	private PanelState state = PanelState.COLLAPSED;
	/** 0 collapsed .. 1 expanded. */
	private float offset = 0f;
	private PanelSlideListener listener;
	private final int defaultHeader;
	private final int touchSlop;
	/**
	 * tracking means the current press began on the header; dragging means it has passed the slop
	 * and now moves the panel. Both are cleared on up or cancel.
	 */
	private boolean tracking, dragging;
	/**
	 * The down position and the offset at that moment; drag offsets are measured from these.
	 */
	private float downX, downY, startOffset;

	public MobaseSlidingUpPanelLayout(Context context) {
		this(context, null);
	}

	public MobaseSlidingUpPanelLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 68dp, rounded to the nearest pixel.
		defaultHeader = (int) (68 * getResources().getDisplayMetrics().density + 0.5f);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setPanelSlideListener(PanelSlideListener listener) {
		this.listener = listener;
	}

	public PanelState getPanelState() {
		return state;
	}

	public void setPanelState(PanelState newState) {
		// Setting the current state again does nothing, so listener calls are not repeated.
		if (newState == null || newState == PanelState.DRAGGING || newState == state) {
			return;
		}
		boolean wasHidden = state == PanelState.HIDDEN;
		state = newState;
		float newOffset = (newState == PanelState.EXPANDED || newState == PanelState.ANCHORED) ? 1f : 0f;
		// moved decides whether onPanelSlide is reported; e.g. going from COLLAPSED to HIDDEN
		// keeps offset 0, so only onPanelHidden is called.
		boolean moved = newOffset != offset;
		offset = newOffset;
		// The panel is placed before any listener runs, so callbacks see it at its final position;
		// this does nothing before the first layout, while the height is still 0.
		placePanel();
		if (wasHidden || newState == PanelState.HIDDEN) {
			// The content gives up or takes back the header strip's room.
			requestLayout();
		}
		View panel = getPanel();
		if (listener == null || panel == null) {
			return;
		}
		if (moved) {
			listener.onPanelSlide(panel, offset);
		}
		switch (newState) {
		case EXPANDED:
			listener.onPanelExpanded(panel);
			break;
		case COLLAPSED:
			listener.onPanelCollapsed(panel);
			break;
		case ANCHORED:
			listener.onPanelAnchored(panel);
			break;
		case HIDDEN:
			listener.onPanelHidden(panel);
			break;
		default:
			break;
		}
	}

	private View getPanel() {
		return getChildCount() > 1 ? getChildAt(1) : null;
	}

	private int headerHeight() {
		View panel = getPanel();
		if (panel instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) panel;
			for (int i = 0; i < group.getChildCount(); i++) {
				View child = group.getChildAt(i);
				if (child.getVisibility() != GONE) {
					int h = child.getMeasuredHeight();
					// A first child taller than half this layout counts as unusable; e.g. a
					// full-height first child in an 800px layout falls back to the 68dp default.
					return h > 0 && h < getMeasuredHeight() / 2 ? h : defaultHeader;
				}
			}
		}
		return defaultHeader;
	}

	private int panelTop(int height) {
		if (state == PanelState.HIDDEN) {
			return height;
		}
		// E.g. height 1000, header 100 and offset 0.25 give a top of 900 * 0.75 = 675.
		return (int) ((height - headerHeight()) * (1f - offset));
	}

	private void placePanel() {
		View panel = getPanel();
		if (panel == null || getHeight() == 0) {
			return;
		}
		int top = panelTop(getHeight());
		panel.layout(0, top, panel.getMeasuredWidth(), top + panel.getMeasuredHeight());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		View panel = getPanel();
		if (panel != null) {
			// The panel is always measured at the full height, so when expanded it covers
			// everything and when collapsed most of it lies below the bottom edge.
			panel.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
		if (getChildCount() > 0) {
			// The content gives up the header's height only while a panel exists and is not
			// hidden, which is why setPanelState requests layout on entering or leaving HIDDEN.
			int contentHeight = panel == null || state == PanelState.HIDDEN ? height : height - headerHeight();
			getChildAt(0).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(Math.max(0, contentHeight), MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (getChildCount() > 0) {
			View content = getChildAt(0);
			content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
		}
		placePanel();
	}

	@Override
	public boolean shouldDelayChildPressedState() {
		return false;
	}

	private boolean isOnHeader(float y) {
		View panel = getPanel();
		// Uses the panel's current top, so the header is found at any offset, including while
		// expanded.
		return panel != null && state != PanelState.HIDDEN && y >= panel.getTop() && y < panel.getTop() + headerHeight();
	}

	/** A clickable view below the panel itself at (x, y), given in the coordinates of v's parent. */
	private boolean isClickableAt(View v, float x, float y) {
		if (v.getVisibility() != VISIBLE || x < v.getLeft() || x >= v.getRight() || y < v.getTop() || y >= v.getBottom()) {
			return false;
		}
		if (v != getPanel() && (v.isClickable() || v.isLongClickable())) {
			return true;
		}
		if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				// Moves (x, y) into v's own coordinates, allowing for scroll. Children are tried
				// from last to first, so the topmost drawn child is checked first.
				if (isClickableAt(group.getChildAt(i), x - v.getLeft() + v.getScrollX(), y - v.getTop() + v.getScrollY())) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			tracking = isOnHeader(ev.getY());
			dragging = false;
			downX = ev.getX();
			downY = ev.getY();
			startOffset = offset;
			// A press on the header away from its buttons is the layout's own, even in a
			// clickable panel, so that a tap there can expand it.
			return tracking && !isClickableAt(getPanel(), ev.getX(), ev.getY());
		case MotionEvent.ACTION_MOVE:
			float dy = Math.abs(ev.getY() - downY);
			// A drag is claimed only for movement that is mostly vertical and beyond the slop, so
			// horizontal swipes on the header still reach the children.
			if (tracking && !dragging && dy > touchSlop && dy > Math.abs(ev.getX() - downX)) {
				dragging = true;
			}
			// Returning true takes the rest of the gesture from the child, which is then sent
			// ACTION_CANCEL.
			return dragging;
		default:
			return dragging;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		View panel = getPanel();
		if (panel == null || state == PanelState.HIDDEN) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Reached when the press on the header was intercepted or no child took it.
			return tracking;
		case MotionEvent.ACTION_MOVE:
			// When the down itself was intercepted, the slop is checked here instead, without the
			// vertical-direction test.
			if (tracking && !dragging && Math.abs(ev.getY() - downY) > touchSlop) {
				dragging = true;
			}
			if (dragging) {
				int range = getHeight() - headerHeight();
				// Moving up raises the offset, and one full range of travel equals 1; e.g. with a
				// range of 900, moving 450px up from 0 gives 0.5. Math.max keeps a zero range from
				// dividing by zero.
				float next = startOffset + (downY - ev.getY()) / Math.max(1, range);
				state = PanelState.DRAGGING;
				// Clamped to 0..1. The state stays DRAGGING until release, so the setPanelState
				// call that follows is never ignored as a repeat.
				offset = Math.max(0f, Math.min(1f, next));
				placePanel();
				if (listener != null) {
					listener.onPanelSlide(panel, offset);
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				// Settles on the nearer end, with 0.5 or more expanding. A cancel also settles the
				// panel, but only an up counts as a tap.
				setPanelState(offset >= 0.5f ? PanelState.EXPANDED : PanelState.COLLAPSED);
			} else if (tracking && state == PanelState.COLLAPSED && ev.getActionMasked() == MotionEvent.ACTION_UP) {
				setPanelState(PanelState.EXPANDED);
			}
			tracking = false;
			dragging = false;
			return true;
		default:
			return true;
		}
	}
}
