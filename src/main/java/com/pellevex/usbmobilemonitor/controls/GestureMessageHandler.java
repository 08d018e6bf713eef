package com.pellevex.usbmobilemonitor.controls;

import android.os.Handler;
import android.os.Message;

/**
 * Delivers the detector's delayed messages on the Looper of the handler given, or else of the
 * creating thread.
 */
class GestureMessageHandler extends Handler {
    final TouchGestureDetector detector;

    GestureMessageHandler(TouchGestureDetector detector) {
        this.detector = detector;
    }

    GestureMessageHandler(TouchGestureDetector detector, Handler handler) {
        super(handler.getLooper());
        this.detector = detector;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // Cases 1, 2 and 3 mirror SHOW_PRESS, LONG_PRESS and TAP in TouchGestureDetector.
            case 1:
                detector.listener.onShowPress(detector.currentDownEvent);
                break;

            case 2:
                detector.dispatchLongPress();
                break;

            case 3:
                if (detector.doubleTapListener != null) {
                    // While the finger is still down, confirmation waits for the up event.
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
