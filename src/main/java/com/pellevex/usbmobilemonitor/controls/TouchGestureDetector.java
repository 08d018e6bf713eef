package com.pellevex.usbmobilemonitor.controls;

import android.content.Context;
import android.os.Handler;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * Detects taps, double taps, long presses, scrolls and flings for an OnGestureListener. Drags go
 * to DragAwareGestureListener.onPendingMove. Timed callbacks arrive through GestureMessageHandler.
 */
public class TouchGestureDetector {
    final OnGestureListener listener;
    OnDoubleTapListener doubleTapListener;

    /**
     * Slops are stored squared so distances compare without a square root.
     */
    private int touchSlopSquare;
    private int doubleTapTouchSlopSquare;
    private int doubleTapSlopSquare;
    private int minimumFlingVelocity;
    private int maximumFlingVelocity;

    /**
     * Read once when the class loads and shared by all detectors.
     */
    private static final int LONGPRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();
    private static final int TAP_TIMEOUT = ViewConfiguration.getTapTimeout();
    private static final int DOUBLE_TAP_TIMEOUT = ViewConfiguration.getDoubleTapTimeout();

    /**
     * When set, drags are reported through onPendingMove instead of onScroll
     * and double taps are not detected.
     */
    private static boolean ignoreMultiTouch = false;

    /**
     * Messages that GestureMessageHandler.handleMessage delivers.
     */
    static final int SHOW_PRESS = 1;
    static final int LONG_PRESS = 2;
    static final int TAP = 3;

    private final Handler handler;

    private float downFocusX;
    private float downFocusY;

    /**
     * Determines wheter first move after double tap caused dragging movement.
     */
    private boolean doubleTapMoved;

    /**
     * Determines wheter first move after down caused dragging movement.
     */
    private boolean slopCrossed;


    private float lastFocusX;
    private float lastFocusY;

    private boolean alwaysInTapRegion;

    private boolean alwaysInBiggerTapRegion;

    /**
     * A copy owned by this detector. It is recycled when the next down replaces it.
     */
    MotionEvent currentDownEvent;
    /**
     * Kept after the up so the next down can test for a double tap.
     */
    private MotionEvent previousUpEvent;

    /**
     * true when the user is still touching for the second tap (down, move, and
     * up events). Can only be true if there is a double tap listener attached.
     */
    private boolean inDoubleTapGesture;

    /**
     * True if the long press should occur.
     */
    private boolean longPressEnabled;

    /**
     * Determines speed during touch scrolling
     */
    private VelocityTracker velocityTracker;

    /**
     * True while the pointer of the current gesture is down.
     */
    boolean stillDown;

    /**
     * Set when the tap timeout fired while the pointer was still down; the
     * single tap is then confirmed on the up event.
     */
    boolean deferConfirmSingleTap;

    /**
     * We already found a long press, and it already did its thing, so
     * ignore things from here on until new pointer sequence.
     */
    private boolean inLongPress;

    /**
     * Creates a GestureDetector with the supplied listener. You may only use
     * this constructor from a {@link android.os.Looper} thread. Also
     * see {@link #TouchGestureDetector(android.content.Context, OnGestureListener,
     android.os.Handler)}.
     *
     * @param listener the listener invoked for all the callbacks, this must
     *                 not be null.
     * @throws NullPointerException if {@code listener} is null.
     */
    public TouchGestureDetector(Context context, OnGestureListener listener) {
        this(context, listener, null);
    }

    /**
     * Creates a GestureDetector with the supplied listener.
     * @see android.os.Handler#Handler()
     *
     * @param listener the listener invoked for all the callbacks, this must
     *                 not be null.
     * @param handler  the handler to use
     *
     * @throws NullPointerException if {@code listener} is null.
     */
    public TouchGestureDetector(Context context, OnGestureListener listener, Handler handler) {
        // Without a handler, GestureMessageHandler binds to the calling thread's Looper, which
        // must exist.
        if (handler != null) {
            this.handler = new GestureMessageHandler(this, handler);
        } else {
            this.handler = new GestureMessageHandler(this);
        }
        this.listener = listener;
        // A listener that also implements OnDoubleTapListener turns on double-tap detection.
        if (listener instanceof OnDoubleTapListener) {
            setOnDoubleTapListener((OnDoubleTapListener) listener);
        }

        init(context);
    }

    /** Cancel tracking of events. */
    private void cancel() {
        // Only reached from onTouchEvent, which always obtains velocityTracker first. Unlike
        // resetTracking, this also drops the tracker and clears stillDown.
        handler.removeMessages(SHOW_PRESS);
        handler.removeMessages(LONG_PRESS);
        handler.removeMessages(TAP);
        velocityTracker.recycle();
        velocityTracker = null;
        inDoubleTapGesture = false;
        stillDown = false;
        alwaysInTapRegion = false;
        alwaysInBiggerTapRegion = false;
        deferConfirmSingleTap = false;
        inLongPress = false;
        doubleTapMoved = false;
        slopCrossed = false;
    }

    private void init(Context context) {
        // Checked in init so every constructor path rejects a null listener.
        if (listener == null) {
            throw new NullPointerException("OnGestureListener must not be null");
        }
        longPressEnabled = true;

        // Without a context, fall back to the unscaled defaults.
        int touchSlop, doubleTapTouchSlop, doubleTapSlop;
        // Without a context, the unscaled static values are used and both double-tap slops fall
        // back to the touch slop.
        if (context == null) {
            //noinspection deprecation
            touchSlop = ViewConfiguration.getTouchSlop();
            doubleTapTouchSlop = ViewConfiguration.getTouchSlop();
            doubleTapSlop = ViewConfiguration.getTouchSlop();
            minimumFlingVelocity = ViewConfiguration.getMinimumFlingVelocity();
            maximumFlingVelocity = ViewConfiguration.getMaximumFlingVelocity();
        } else {
            final ViewConfiguration configuration = ViewConfiguration.get(context);
            touchSlop = configuration.getScaledTouchSlop();
            doubleTapTouchSlop = configuration.getScaledDoubleTapSlop();
            doubleTapSlop = configuration.getScaledDoubleTapSlop();
            minimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
            maximumFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        }
        // Example: a touch slop of 8 px is stored as 64.
        touchSlopSquare = touchSlop * touchSlop;
        doubleTapTouchSlopSquare = doubleTapTouchSlop * doubleTapTouchSlop;
        doubleTapSlopSquare = doubleTapSlop * doubleTapSlop;
    }

    /**
     * Sets the listener which will be called for double-tap and related
     * gestures.
     *
     * @param onDoubleTapListener the listener invoked for all the callbacks, or
     *        null to stop listening for double-tap gestures.
     */
    public void setOnDoubleTapListener(OnDoubleTapListener onDoubleTapListener) {
        doubleTapListener = onDoubleTapListener;
    }

    /**
     * Analyzes the given motion event and if applicable triggers the
     * appropriate callbacks on the {@link OnGestureListener} supplied.
     *
     * @param ev The current motion event.
     * @return true if the {@link OnGestureListener} consumed the event,
     *              else false.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        boolean handled = false;

        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);

        // On POINTER_UP the leaving pointer is left out of the focal point, so the focus matches
        // the pointers that stay.
        final boolean pointerUp = (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP;
        final int skipIndex = pointerUp ? ev.getActionIndex() : -1;

        // Determine focal point
        float sumX = 0, sumY = 0;
        final int count = ev.getPointerCount();
        for (int i = 0; i < count; i++) {
            if (skipIndex == i) continue;
            sumX += ev.getX(i);
            sumY += ev.getY(i);
        }
        // Example: pointers at x 100 and 300, with the second lifting, give focus 100. POINTER_UP
        // implies at least two pointers, so div is at least 1.
        final int div = pointerUp ? count - 1 : count;
        final float focusX = sumX / div;
        final float focusY = sumY / div;

        boolean pointerSentEvent;
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                pointerSentEvent = false;
                if (doubleTapListener != null) {
                    // A pending TAP means the previous down was less than DOUBLE_TAP_TIMEOUT ago.
                    // Removing it keeps onSingleTapConfirmed from firing for that earlier tap.
                    boolean hadTapMessage = handler.hasMessages(TAP);
                    if (hadTapMessage) handler.removeMessages(TAP);
                    // isConsideredDoubleTap reads alwaysInBiggerTapRegion from the first tap, so
                    // it must run before that flag is reset below.
                    if ((currentDownEvent != null) && (previousUpEvent != null) && hadTapMessage &&
                            isConsideredDoubleTap(currentDownEvent, previousUpEvent, ev)) {
                        // This is a second tap
                        inDoubleTapGesture = true;
                        // Give a callback with down event of the double-tap
                        pointerSentEvent |= doubleTapListener.onDoubleTapEvent(ev);
                    } else {
                        // This is a first tap
                        handler.sendEmptyMessageDelayed(TAP, DOUBLE_TAP_TIMEOUT);
                    }
                }

                lastFocusX = focusX;
                downFocusX = focusX;
                lastFocusY = focusY;
                downFocusY = focusY;
                // The framework may reuse ev after dispatch, so a private copy is kept. The old
                // copy is recycled first.
                if (currentDownEvent != null) {
                    currentDownEvent.recycle();
                }
                currentDownEvent = MotionEvent.obtain(ev);
                alwaysInTapRegion = true;
                alwaysInBiggerTapRegion = true;
                stillDown = true;
                inLongPress = false;
                deferConfirmSingleTap = false;

                // No long press during the second tap of a double tap. LONG_PRESS fires at
                // downTime + TAP_TIMEOUT + LONGPRESS_TIMEOUT, and SHOW_PRESS at downTime +
                // TAP_TIMEOUT.
                if (longPressEnabled && !inDoubleTapGesture) {
                    handler.removeMessages(LONG_PRESS);
                    handler.sendEmptyMessageAtTime(
                            LONG_PRESS, currentDownEvent.getDownTime() + TAP_TIMEOUT + LONGPRESS_TIMEOUT);
                }
                handler.sendEmptyMessageAtTime(SHOW_PRESS, currentDownEvent.getDownTime() + TAP_TIMEOUT);
                pointerSentEvent |= listener.onDown(ev);
                handled = pointerSentEvent;
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                // Re-basing both focus points on the new focal point keeps scroll deltas from
                // jumping when a finger is added.
                lastFocusX = focusX;
                downFocusX = focusX;
                lastFocusY = focusY;
                downFocusY = focusY;

                // A further pointer ends tap, long press and double-tap tracking.
                resetTracking();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                handled = false;
                // After a long press, moves are ignored until the next down.
                if (inLongPress) {
                    break;
                }

                // Positive when the focus moves left or up, matching onScroll's distance
                // convention.
                final float scrollX = lastFocusX - focusX;
                final float scrollY = lastFocusY - focusY;
                if (inDoubleTapGesture) {
                    // inDoubleTapGesture is only set while doubleTapListener is non-null.
                    handled |= doubleTapListener.onDoubleTapEvent(ev);

                    if (listener instanceof DragAwareGestureListener) {
                        // The first move beyond the touch slop reports the original down event, so
                        // the drag starts where the finger landed. Later moves report the current
                        // event.
                        if (!doubleTapMoved) {
                            int deltaX = (int) (focusX - downFocusX);
                            int deltaY = (int) (focusY - downFocusY);
                            int distance = (deltaX * deltaX) + (deltaY * deltaY);

                            if (distance > touchSlopSquare) {
                                doubleTapMoved = true;
                                ((DragAwareGestureListener) listener).onPendingMove(currentDownEvent);
                            }
                        } else {
                            ((DragAwareGestureListener) listener).onPendingMove(ev);
                        }
                    }
                } else if (alwaysInTapRegion) {
                    int deltaX = (int) (focusX - downFocusX);
                    int deltaY = (int) (focusY - downFocusY);
                    int distance = (deltaX * deltaX) + (deltaY * deltaY);

                    // Leaving the touch slop ends the tap. Pending tap, show-press and long-press
                    // messages are dropped, and scrolling starts from here.
                    if (distance > touchSlopSquare) {
                        if (!ignoreMultiTouch) {
                            handled = listener.onScroll(currentDownEvent, ev, scrollX, scrollY);
                        }
                        else {
                            // This path casts without a type check, so ignoreMultiTouch requires a
                            // DragAwareGestureListener.
                            slopCrossed = true;
                            handled = true;
                            ((DragAwareGestureListener) listener).onPendingMove(currentDownEvent);
                        }

                        lastFocusX = focusX;
                        lastFocusY = focusY;
                        alwaysInTapRegion = false;
                        handler.removeMessages(TAP);
                        handler.removeMessages(SHOW_PRESS);
                        handler.removeMessages(LONG_PRESS);
                    }
                    // The larger double-tap slop is tracked separately. Leaving it rules this tap
                    // out as the first of a double tap.
                    if (distance > doubleTapTouchSlopSquare) {
                        alwaysInBiggerTapRegion = false;
                    }
                }
                else if (ignoreMultiTouch) {
                    if (!slopCrossed) {
                        int deltaX = (int) (focusX - downFocusX);
                        int deltaY = (int) (focusY - downFocusY);
                        int distance = (deltaX * deltaX) + (deltaY * deltaY);

                        if (distance > touchSlopSquare) {
                            slopCrossed = true;
                            ((DragAwareGestureListener) listener).onPendingMove(currentDownEvent);
                        }
                    }
                    else {
                        ((DragAwareGestureListener) listener).onPendingMove(ev);
                    }
                }
                else if ((Math.abs(scrollX) >= 1) || (Math.abs(scrollY) >= 1)) {
                    // Scrolls only once the focus has moved at least 1 px on an axis. Smaller
                    // moves add up, because lastFocus stays where it was.
                    handled = listener.onScroll(currentDownEvent, ev, scrollX, scrollY);
                    lastFocusX = focusX;
                    lastFocusY = focusY;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                stillDown = false;
                // Copied because previousUpEvent keeps it past this dispatch.
                MotionEvent currentUpEvent = MotionEvent.obtain(ev);
                if (inDoubleTapGesture) {
                    boolean pointSent = false;
                    if (!doubleTapMoved) {
                        // A second tap that turned into a drag does not count as a double tap.
                        pointSent = doubleTapListener.onDoubleTap(currentDownEvent);
                    }
                    handled = pointSent;
                    handled |= doubleTapListener.onDoubleTapEvent(ev);
                } else if (inLongPress) {
                    // A long press ends without any tap or fling callback.
                    handler.removeMessages(TAP);
                    inLongPress = false;
                } else if (alwaysInTapRegion) {
                    handled = listener.onSingleTapUp(ev);
                    // The TAP timeout fired while the finger was still down, so confirmation
                    // happens now.
                    if (deferConfirmSingleTap && doubleTapListener != null) {
                        doubleTapListener.onSingleTapConfirmed(ev);
                    }
                } else {

                    // Velocity is in pixels per second, capped at maximumFlingVelocity, and taken
                    // for the first pointer's id.
                    final VelocityTracker velocityTracker = this.velocityTracker;
                    final int pointerId = ev.getPointerId(0);
                    velocityTracker.computeCurrentVelocity(1000, maximumFlingVelocity);
                    final float velocityY = velocityTracker.getYVelocity(pointerId);
                    final float velocityX = velocityTracker.getXVelocity(pointerId);

                    // Example: with a minimum of 50, a vertical speed of -400 flings even when the
                    // horizontal speed is 0.
                    if ((Math.abs(velocityY) > minimumFlingVelocity)
                            || (Math.abs(velocityX) > minimumFlingVelocity)){
                        handled = listener.onFling(currentDownEvent, ev, velocityX, velocityY);
                    }
                }

                // Sends the up event so the drag listener sees the drag end. These flags are only
                // set on drag-aware paths.
                if (doubleTapMoved || slopCrossed) {
                    ((DragAwareGestureListener) listener).onPendingMove(ev);
                    doubleTapMoved = false;
                    slopCrossed = false;
                }

                if (previousUpEvent != null) {
                    previousUpEvent.recycle();
                }
                previousUpEvent = currentUpEvent;
                // The next event obtains a fresh tracker.
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                inDoubleTapGesture = false;
                deferConfirmSingleTap = false;
                // TAP stays posted, so a single tap is confirmed after DOUBLE_TAP_TIMEOUT if no
                // second down arrives.
                handler.removeMessages(SHOW_PRESS);
                handler.removeMessages(LONG_PRESS);
                break;
            case MotionEvent.ACTION_CANCEL:
                cancel();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                lastFocusX = focusX;
                downFocusX = focusX;
                lastFocusY = focusY;
                downFocusY = focusY;

                // Check the dot product of current velocities.
                // If the pointer that left was opposing another velocity vector, clear.
                velocityTracker.computeCurrentVelocity(1000, maximumFlingVelocity);
                // If the leaving pointer moved against any remaining one, velocity data is cleared
                // so a later fling is not computed from mixed motion. Example: x velocities 100
                // and -50 with 0 on y give a dot of -5000.
                final int upIndex = ev.getActionIndex();
                final int id1 = ev.getPointerId(upIndex);
                final float x1 = velocityTracker.getXVelocity(id1);
                final float y1 = velocityTracker.getYVelocity(id1);
                for (int i = 0; i < count; i++) {
                    if (i == upIndex) continue;

                    final int id2 = ev.getPointerId(i);
                    final float x = x1 * velocityTracker.getXVelocity(id2);
                    final float y = y1 * velocityTracker.getYVelocity(id2);

                    final float dot = x + y;
                    if (dot < 0) {
                        velocityTracker.clear();
                        break;
                    }
                }
                break;
        }

        return handled;
    }

    /**
     * Checks if {@code firstDown}, {@code firstUp} and
     * {@code secondDown} correspond to a double-tap gesture.
     * @param firstDown The down event of the first tap.
     * @param firstUp The up event of the first tap.
     * @param secondDown The down event of the second tap.
     * @return true if the first up and second down events qualify as a double
     *              tap gesture, otherwise false.
     */
    private boolean isConsideredDoubleTap(MotionEvent firstDown, MotionEvent firstUp,
                                          MotionEvent secondDown) {

        boolean doubleTap = false;

        // Double taps are off under ignoreMultiTouch. The time gap runs from the first up to the
        // second down. The distance between the two downs, in truncated pixels, must be strictly
        // below the slop.
        if (!ignoreMultiTouch && alwaysInBiggerTapRegion) {
            if (secondDown.getEventTime() - firstUp.getEventTime() <= DOUBLE_TAP_TIMEOUT) {
                int deltaX = (int) firstDown.getX() - (int) secondDown.getX();
                int deltaY = (int) firstDown.getY() - (int) secondDown.getY();

                doubleTap = (deltaX * deltaX) + (deltaY * deltaY) < doubleTapSlopSquare;
            }
        }

        return doubleTap;
    }

    /**
     * Like cancel, but keeps the velocity tracker and stillDown, because the gesture goes on.
     */
    private void resetTracking() {
        handler.removeMessages(SHOW_PRESS);
        handler.removeMessages(LONG_PRESS);
        handler.removeMessages(TAP);
        inDoubleTapGesture = false;
        alwaysInTapRegion = false;
        alwaysInBiggerTapRegion = false;
        deferConfirmSingleTap = false;
        inLongPress = false;
        doubleTapMoved = false;
        slopCrossed = false;
    }

    /**
     * Called from the LONG_PRESS message. Removing TAP and the deferred flag stops a single-tap
     * confirmation after the long press.
     */
    final void dispatchLongPress() {
        handler.removeMessages(TAP);
        deferConfirmSingleTap = false;
        inLongPress = true;
        listener.onLongPress(currentDownEvent);
    }
}
