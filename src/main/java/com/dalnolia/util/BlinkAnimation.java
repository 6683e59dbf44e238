package com.dalnolia.util;

import android.view.animation.AlphaAnimation;
import android.view.animation.LinearInterpolator;

/** Fades a view out and, on each repeat, back in; callers choose the repeat count. */
public class BlinkAnimation extends AlphaAnimation {

	public BlinkAnimation() {
		super(1.0f, 0.0f);
		setDuration(500);
		setInterpolator(new LinearInterpolator());
		setRepeatMode(REVERSE);
	}
}
