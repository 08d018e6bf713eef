package com.pellevex.usbmobilemonitor.controls;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Base listener whose onPendingMove does nothing and returns false. Subclasses override it to
 * receive drag events.
 */
public class DragAwareGestureListener extends GestureDetector.SimpleOnGestureListener {

    /**
     * Called for drag events that follow the down event of a double tap, and
     * for plain drags when these are not reported as scrolls.
     * @param e current event
     * @return true if event is handled.
     */
    public boolean onPendingMove(MotionEvent e) { return false; }
}
