/*
 * Each packet-sending handler reads the first pointer's screen position, maps it with
 * surfaceView.toContentCoords and then MainActivity.applyMonitorOffset, and puts DeviceRectPacket
 * objects at that point onto commandQueue for the output thread. Only the action codes differ: a
 * single tap sends 0, 1, 2, a double tap sends 0, 1, 2, 1, 2, and a long press sends 0, 3, 4.
 * Scrolling pans the local view and sends nothing. A long press near the top-left corner opens the
 * options menu instead of sending packets.
 */
package com.pellevex.usbmobilemonitor;

import android.graphics.Point;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;

import com.pellevex.usbmobilemonitor.controls.DragAwareGestureListener;
import com.pellevex.usbmobilemonitor.protocol.DeviceRectPacket;

/**
 * Mouse-simulation gestures become DeviceRectPacket commands: the point after toContentCoords
 * and applyMonitorOffset, and an action code.
 */
class TouchGestureListener extends DragAwareGestureListener {
    /**
     * Used only to open the options menu after a long press in the corner.
     */
    final MainActivity mainActivity;
    /**
     * Supplies the dpi values that turn pixel positions into inches for the corner test.
     */
    private final DisplayMetrics displayMetrics;

    TouchGestureListener(MainActivity mainActivity, DisplayMetrics displayMetrics) {
        this.mainActivity = mainActivity;
        this.displayMetrics = displayMetrics;
    }

    /**
     * Called for the events of a drag. It sends the current point with an action code taken from
     * the event, and it returns true even when a put is interrupted.
     */
    @Override
    public boolean onPendingMove(MotionEvent event) {
        try {
            // Only pointer 0 counts. The int casts drop the fraction, so 120.8 becomes 120 before
            // mapping.
            Point p = new Point((int) event.getX(0), (int) event.getY(0));
            MainActivity.surfaceView.toContentCoords(p);
            MainActivity.applyMonitorOffset(p);
            DeviceRectPacket packet = new DeviceRectPacket();
            packet.x = p.x;
            packet.y = p.y;

            // ACTION_MASK removes the pointer-index bits, so a POINTER_UP from any finger matches
            // and sends 2.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // A press sends two packets at the same point, 0 and then 1, which is the same
                    // pair a tap starts with.
                    DeviceRectPacket packetDown = new DeviceRectPacket();
                    packetDown.x = p.x;
                    packetDown.y = p.y;
                    packetDown.action = 0;
                    MainActivity.commandQueue.put(packetDown);
                    packet.action = 1;
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    packet.action = 2;
                    break;
                case MotionEvent.ACTION_MOVE:
                    packet.action = 0;
                    break;
                // Other actions send the packet without setting action.
                default:
                    break;
            }
            MainActivity.commandQueue.put(packet);
        } catch (InterruptedException ex) {
            Log.e("USBMobileMonitor", "onDragNDrop " + ex.getMessage());
        }

        return true;
    }

    /**
     * Sends five packets at one point with codes 0, 1, 2, 1, 2: the single-tap sequence followed
     * by a second 1 and 2.
     */
    @Override
    public boolean onDoubleTap(MotionEvent event) {
        Point p = new Point((int) event.getX(0), (int) event.getY(0));
        MainActivity.surfaceView.toContentCoords(p);
        MainActivity.applyMonitorOffset(p);
        try {
            DeviceRectPacket packetDown = new DeviceRectPacket();
            packetDown.x = p.x;
            packetDown.y = p.y;
            packetDown.action = 0;
            MainActivity.commandQueue.put(packetDown);

            DeviceRectPacket packetDown2 = new DeviceRectPacket();
            packetDown2.x = p.x;
            packetDown2.y = p.y;
            packetDown2.action = 1;
            MainActivity.commandQueue.put(packetDown2);

            DeviceRectPacket packetUp = new DeviceRectPacket();
            packetUp.x = p.x;
            packetUp.y = p.y;
            packetUp.action = 2;
            MainActivity.commandQueue.put(packetUp);

            DeviceRectPacket packetDown3 = new DeviceRectPacket();
            packetDown3.x = p.x;
            packetDown3.y = p.y;
            packetDown3.action = 1;
            MainActivity.commandQueue.put(packetDown3);

            DeviceRectPacket packetUp2 = new DeviceRectPacket();
            packetUp2.x = p.x;
            packetUp2.y = p.y;
            packetUp2.action = 2;
            MainActivity.commandQueue.put(packetUp2);
        } catch (InterruptedException ex) {
            Log.e("USBMobileMonitor", "onLongPress " + ex.getMessage());
        }

        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // The test region is the top-left half inch on each axis. For example, with xdpi and ydpi
        // of 320, a press at (100, 120) px is 0.31 by 0.375 inches and opens the menu, while x =
        // 200 is 0.625 inches and sends packets.
        PointF leftCorner = new PointF(0.5f, 0.5f);
        if (e.getX(0) / displayMetrics.xdpi < leftCorner.x &&
                e.getY(0) / displayMetrics.ydpi < leftCorner.y) {
            mainActivity.openOptionsMenu();
        } else {
            Point p = new Point((int) e.getX(0), (int) e.getY(0));
            MainActivity.surfaceView.toContentCoords(p);
            MainActivity.applyMonitorOffset(p);
            try {
                // Three packets are sent at the pressed point, with codes 0, 3 and 4.
                DeviceRectPacket packetDown = new DeviceRectPacket();
                packetDown.x = p.x;
                packetDown.y = p.y;
                packetDown.action = 0;
                MainActivity.commandQueue.put(packetDown);

                DeviceRectPacket packetUp = new DeviceRectPacket();
                packetUp.x = p.x;
                packetUp.y = p.y;
                packetUp.action = 3;
                MainActivity.commandQueue.put(packetUp);

                DeviceRectPacket packetUp2 = new DeviceRectPacket();
                packetUp2.x = p.x;
                packetUp2.y = p.y;
                packetUp2.action = 4;
                MainActivity.commandQueue.put(packetUp2);
            } catch (InterruptedException ex) {
                Log.e("USBMobileMonitor", "onLongPress " + ex.getMessage());
            }
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Pans the view by the distances truncated toward zero, so 2.7 becomes 2. No packet goes
        // to the accessory.
        MainActivity.surfaceView.scrollBy(new Point((int) distanceX, (int) distanceY));
        return true;
    }

    /**
     * Sends 0, 1, 2 at the tapped point and always returns true.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        Point p = new Point((int) e.getX(0), (int) e.getY(0));
        MainActivity.surfaceView.toContentCoords(p);
        MainActivity.applyMonitorOffset(p);
        try {
            DeviceRectPacket packetDown = new DeviceRectPacket();
            packetDown.x = p.x;
            packetDown.y = p.y;
            packetDown.action = 0;
            MainActivity.commandQueue.put(packetDown);

            DeviceRectPacket packetDown2 = new DeviceRectPacket();
            packetDown2.x = p.x;
            packetDown2.y = p.y;
            packetDown2.action = 1;
            MainActivity.commandQueue.put(packetDown2);

            DeviceRectPacket packetUp = new DeviceRectPacket();
            packetUp.x = p.x;
            packetUp.y = p.y;
            packetUp.action = 2;
            MainActivity.commandQueue.put(packetUp);

        } catch (InterruptedException ex) {
            Log.e("USBMobileMonitor", "onLongPress " + ex.getMessage());
        }
        return true;
    }
}
