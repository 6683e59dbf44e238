/*
 * A CalendarView that, on each touch-down, asks its parent chain not to intercept the gesture, so
 * an enclosing scrolling container leaves the calendar's swipes to it.
 */
package com.dalnolia.app.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.CalendarView;

public class CalendarViewScrollable extends CalendarView {
    public CalendarViewScrollable(Context context) {
        super(context);
    }

    public CalendarViewScrollable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CalendarViewScrollable(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        // keep the parent from intercepting the calendar's swipes
        if ( motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN ) {
            ViewParent parent = getParent();
            if ( parent != null ) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
        // Returning false never takes events from the calendar's own children; only the request to
        // the parent changes how the gesture is routed.
        return false;
    }
}
