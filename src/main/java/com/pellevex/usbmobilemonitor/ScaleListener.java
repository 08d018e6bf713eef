/*
 * Pinch gestures zoom the shared surface view by each step's scale factor. Returning true tells
 * the detector the step was consumed, so the next factor is relative to it.
 */
package com.pellevex.usbmobilemonitor;

import android.view.ScaleGestureDetector;

class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    final MainActivity mainActivity;

    ScaleListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        MainActivity.surfaceView.zoom(detector.getScaleFactor());
        return true;
    }
}
