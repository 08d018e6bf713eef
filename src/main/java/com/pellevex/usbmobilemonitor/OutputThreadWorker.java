/*
 * Output thread. It waits for the main activity, then takes each queued packet in order,
 * serializes it into a buffer of exactly p.size() bytes and writes that buffer to the accessory
 * stream. After any packet whose code isn't 2000, if the queue is then empty, it pauses and posts
 * HideSystemUiRunnable while the action bar is hidden.
 */
package com.pellevex.usbmobilemonitor;

import android.util.Log;

import com.pellevex.usbmobilemonitor.protocol.Packet;

class OutputThreadWorker implements Runnable {
    @Override
    public void run() {
        while (MainActivity.instance == null)
            MainActivity.pauseBriefly();

        while (true) {
            try {
                // take blocks until a packet arrives, so an empty queue parks this thread instead
                // of spinning.
                Packet p = MainActivity.commandQueue.take();
                byte[] buffer = new byte[p.size()];
                p.write(buffer);
                MainActivity.accessoryOutput.write(buffer, 0, p.size());
                // The queue is checked right after each write, so a burst of packets goes out back
                // to back and the pause comes only after the burst.
                if ((p.command.getCode() != 2000) && MainActivity.commandQueue.size() == 0) {
                    MainActivity.pauseBriefly();
                    if (MainActivity.instance != null && MainActivity.instance.getActionBar() != null && !MainActivity.instance.getActionBar().isShowing()) {
                        MainActivity.instance.runOnUiThread(new HideSystemUiRunnable(this));
                    }
                }

            } catch (Exception e) {
                // A failed packet is dropped after logging, and the loop goes on with the next
                // one. An interrupt from stopCommunication ends it.
                while (MainActivity.instance == null)
                    MainActivity.pauseBriefly();
                Log.e("USBMobileMonitor", "gOutputThreadWorker " + e.getMessage());
                if (e instanceof InterruptedException)
                    break;
            }
        }
    }
}
