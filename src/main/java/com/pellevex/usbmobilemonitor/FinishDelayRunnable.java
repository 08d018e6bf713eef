/*
 * Waits three seconds on the thread that runs it, going on even if interrupted, and then finishes
 * the main activity held by the receiver.
 */
package com.pellevex.usbmobilemonitor;

class FinishDelayRunnable implements Runnable {
    final UsbAccessoryReceiver receiver;

    FinishDelayRunnable(UsbAccessoryReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(3000);
        } catch (InterruptedException ignored) {
        }
        receiver.mainActivity.finish();
    }
}
