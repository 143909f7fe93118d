/*
 * Scrolls vertically but takes a touch gesture from its children only when the drag is more
 * vertical than horizontal, leaving horizontal drags to them.
 */
package com.velsarel.android.app.gpxviewer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * Class providing vertical scrolling on parent ScrollView
 */
public class ParentScrollView extends ScrollView {

    private GestureDetector mGestureDetector;

    public ParentScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mGestureDetector = new GestureDetector(context, new YScrollDetector());
        setFadingEdgeLength(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The & (not &&) passes every event to both the detector and ScrollView, since each tracks
        // the whole gesture; intercepting needs both to agree.
        return (mGestureDetector.onTouchEvent(ev) & super.onInterceptTouchEvent(ev));
    }

    class YScrollDetector extends GestureDetector.SimpleOnGestureListener {

        public YScrollDetector() {
            super();
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, final float distanceX, final float distanceY) {
            // Example: distanceX 10, distanceY 4 gives false, so the child keeps the drag.
            return Math.abs(distanceY) > Math.abs(distanceX);
        }

    }

}
