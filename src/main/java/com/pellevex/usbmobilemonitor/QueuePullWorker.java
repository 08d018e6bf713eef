package com.pellevex.usbmobilemonitor;

import android.util.Log;

import com.pellevex.usbmobilemonitor.protocol.PingPacket;

/**
 * Once a second, queues a ping when commandQueue is empty, so the output thread always has
 * something to send. Any exception logs and ends this thread; an interrupt ends it too.
 */
class QueuePullWorker implements Runnable {
    @Override
    public void run() {
        while (MainActivity.instance == null)
            MainActivity.pauseBriefly();

        try {
            while (!Thread.currentThread().isInterrupted()) {
                if (MainActivity.commandQueue.size() == 0) {
                    PingPacket packet = new PingPacket();
                    MainActivity.commandQueue.put(packet);
                }
                MainActivity.sleepMillis(1000);
            }
        } catch (Exception ex) {
            while (MainActivity.instance == null)
                MainActivity.pauseBriefly();
            Log.e("USBMobileMonitor", "gPullThreadWorker " + ex.getMessage());
        }
    }
}
