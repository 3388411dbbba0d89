/*
 * Restyles the RadioButton children once, after inflation. Each gets a two-state background with
 * its own corner radii, a centred label, no button drawable, and white or light-grey text
 * depending on whether it is checked. Only the first and last child positions get 6dp outer
 * corners. Buttons added after inflation keep their default look.
 */
package com.raldeza.music.cloud.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * A RadioGroup whose buttons look joined: no radio circles, one outlined bar with rounded outer
 * ends, the checked button filled. Checking works as in RadioGroup.
 */
public class SegmentedRadioGroup extends RadioGroup {

	private static final int CHECKED = Color.rgb(229, 57, 53);
	private static final int BORDER = Color.rgb(158, 158, 158);

	public SegmentedRadioGroup(Context context) {
		super(context);
	}

	public SegmentedRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		int count = getChildCount();
		float r = 6 * getResources().getDisplayMetrics().density;
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (!(child instanceof RadioButton)) {
				continue;
			}
			// Rounding follows the child index, not the button order, so if the first or last
			// child is not a RadioButton the end buttons stay square.
			float left = i == 0 ? r : 0;
			float right = i == count - 1 ? r : 0;
			// GradientDrawable takes x,y radius pairs clockwise from the top-left: top-left,
			// top-right, bottom-right, bottom-left.
			float[] radii = { left, left, right, right, right, right, left, left };
			StateListDrawable background = new StateListDrawable();
			background.addState(new int[] { android.R.attr.state_checked }, segment(radii, CHECKED));
			// The empty state set matches every state, so it must be added after the checked
			// entry, since StateListDrawable uses the first match.
			background.addState(new int[0], segment(radii, Color.TRANSPARENT));
			RadioButton button = (RadioButton) child;
			button.setButtonDrawable((Drawable) null);
			button.setBackground(background);
			button.setGravity(Gravity.CENTER);
			button.setTextColor(new ColorStateList(
					new int[][] { { android.R.attr.state_checked }, {} },
					new int[] { Color.WHITE, Color.LTGRAY }));
		}
	}

	private GradientDrawable segment(float[] radii, int fill) {
		GradientDrawable shape = new GradientDrawable();
		shape.setCornerRadii(radii);
		shape.setColor(fill);
		// A 1dp grey outline, shared by both states.
		shape.setStroke((int) getResources().getDisplayMetrics().density, BORDER);
		return shape;
	}
}
