/*
 * Passes each scroll position change to one optional listener, set with setScrollViewListener;
 * setting it again replaces the old listener, and null, the default, stops the reporting.
 */
package com.dalnolia.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/** ScrollView that reports each scroll to a ScrollViewListener, so other views can follow it. */
public class CustomScrollView extends ScrollView {

	private ScrollViewListener mScrollViewListener = null;

	public CustomScrollView(Context context) {
		super(context);
	}

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		mScrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		// Runs after the superclass has moved the view; x and y are the new scroll offsets, oldx
		// and oldy the previous ones.
		if (mScrollViewListener != null) {
			mScrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}
}
