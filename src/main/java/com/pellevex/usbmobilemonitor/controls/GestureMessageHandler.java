/*
 * Runs the delayed SHOW_PRESS, LONG_PRESS and TAP messages that TouchGestureDetector schedules,
 * calling back into the detector's listener and state on the looper thread.
 */
package com.pellevex.usbmobilemonitor.controls;

import android.os.Handler;
import android.os.Message;

class GestureMessageHandler extends Handler {
    final TouchGestureDetector detector;

    GestureMessageHandler(TouchGestureDetector detector) {
        this.detector = detector;
    }

    GestureMessageHandler(TouchGestureDetector detector, Handler handler) {
        // Uses the given handler's looper so callbacks run on that thread; the one-argument
        // constructor uses the current thread's looper.
        super(handler.getLooper());
        this.detector = detector;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case TouchGestureDetector.SHOW_PRESS:
                detector.listener.onShowPress(detector.currentDownEvent);
                break;

            case TouchGestureDetector.LONG_PRESS:
                detector.dispatchLongPress();
                break;

            case TouchGestureDetector.TAP:
                if (detector.doubleTapListener != null) {
                    // If the pointer is already lifted, the single tap is confirmed now; otherwise
                    // ACTION_UP confirms it through deferConfirmSingleTap.
                    if (!detector.stillDown) {
                        detector.doubleTapListener.onSingleTapConfirmed(detector.currentDownEvent);
                    } else {
                        detector.deferConfirmSingleTap = true;
                    }
                }
                break;

            default:
                throw new RuntimeException("Unknown message "+msg);
        }
    }
}
