/*
 * Touch handler for the surface. The static sendGestureEvents flag is read on every event, so a
 * mode change takes effect at the next event. Returning true keeps the event stream coming; an
 * exception is logged and the handler returns false.
 */
package com.pellevex.usbmobilemonitor;

import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.pellevex.usbmobilemonitor.controls.TouchGestureDetector;

/**
 * With sendGestureEvents off, both the scale and gesture detectors see every event. With it on,
 * the raw event goes to surfaceView.handleTouchEvent.
 */
class TouchListener implements View.OnTouchListener {
    final MainActivity mainActivity;
    private final ScaleGestureDetector scaleDetector;
    private final TouchGestureDetector touchHandler;

    TouchListener(MainActivity mainActivity, ScaleGestureDetector scaleDetector, TouchGestureDetector touchHandler) {
        this.mainActivity = mainActivity;
        this.scaleDetector = scaleDetector;
        this.touchHandler = touchHandler;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        try {
            if (!MainActivity.sendGestureEvents) {
                scaleDetector.onTouchEvent(event);
                touchHandler.onTouchEvent(event);
            } else
                MainActivity.surfaceView.handleTouchEvent(event);

            return true;
        } catch (Exception ex) {
            Log.e("USBMobileMonitor", "onTouch " + ex.getMessage());
            // Returning false for a DOWN event means this view receives no later events of that
            // gesture.
            return false;
        }
    }
}
