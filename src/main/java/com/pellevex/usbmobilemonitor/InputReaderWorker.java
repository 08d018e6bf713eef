package com.pellevex.usbmobilemonitor;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Log;

import java.io.IOException;

import com.pellevex.usbmobilemonitor.protocol.BitmapPacket;
import com.pellevex.usbmobilemonitor.protocol.FrameBitmapPacket;
import com.pellevex.usbmobilemonitor.protocol.LicenseInfoPacket;
import com.pellevex.usbmobilemonitor.protocol.Packet;

/**
 * Reader loop on the accessory input. It gathers one packet per pass into a 4 MiB buffer and
 * dispatches on the command code. It runs until its thread is interrupted: any exception is logged
 * and the next pass starts after a brief pause.
 */
class InputReaderWorker implements Runnable {

    private byte[] readBuffer = new byte[4 * 1024 * 1024];

    @Override
    public void run() {
        // Handlers call into MainActivity.instance, so this waits until it exists.
        while (MainActivity.instance == null)
            MainActivity.pauseBriefly();

        int received;
        // Bytes read past the last packet, kept at readBuffer[next], begin the following one.
        int next = 0;
        int kept = 0;
        while (!Thread.currentThread().isInterrupted()) {
            try {
                // Kept bytes move to the start. Unless they hold a whole header, a read of at most
                // 64 KiB follows, which may hold the header plus some or all of the body.
                System.arraycopy(readBuffer, next, readBuffer, 0, kept);
                received = kept;
                next = 0;
                kept = 0;
                if (received < 8)
                    received += Math.max(0, MainActivity.accessoryInput.read(readBuffer, received, 64 * 1024 ));
                // a packet starts with an 8-byte header
                if (received < 8) {
                    kept = received;
                    MainActivity.pauseBriefly();
                    continue;
                }

                Packet p = new Packet();
                // A header that p.read rejects with 0 drops everything read so far.
                if (p.read(readBuffer) == 0)
                    continue;

                // The body must fit after the 8-byte header: 4,194,304 - 8 allows at most
                // 4,194,296 bytes.
                if (p.length < 0 || p.length > readBuffer.length - 8)
                    continue;

                // Reads until the header and body are all in the buffer. Each read is capped by 64
                // KiB and the space left. End of stream throws, and the catch below logs it.
                while (received < p.length + 8) {
                    int count = MainActivity.accessoryInput.read(readBuffer, received, Math.min(64 * 1024, readBuffer.length - received));
                    if (count < 0)
                        throw new IOException("end of accessory stream");
                    received += count;
                }
                // The bytes after this packet are kept for the next pass.
                next = p.length + 8;
                kept = received - next;
                switch (p.command.getCode()) {
                    case 10003: {
                        BitmapPacket bmp = new BitmapPacket(p);
                        // The body is parsed from offset 8, right after the header.
                        bmp.parse(readBuffer, 8);

                        // Frames wait for the surface view. A frame arriving while it is not ready
                        // also asks for the monitor list and a license check.
                        while (MainActivity.surfaceView == null)
                            MainActivity.pauseBriefly();

                        if (!MainActivity.surfaceView.hasBitmap()) {
                            MainActivity.instance.listMonitors();
                            MainActivity.instance.checkLicense();
                        }

                        MainActivity.surfaceView.updateBitmap(bmp.getBitmap(), bmp.getOriginX(), bmp.getOriginY());
                    }
                    break;
                    case 10002: {
                        FrameBitmapPacket bmp = new FrameBitmapPacket(p);
                        bmp.parse(readBuffer, 8);
                        while (MainActivity.surfaceView == null)
                            MainActivity.pauseBriefly();

                        if (!MainActivity.surfaceView.hasBitmap()) {
                            MainActivity.instance.listMonitors();
                            MainActivity.instance.checkLicense();
                        }
                        Bitmap bitmap = bmp.getBitmap();
                        MainActivity.frameSize = new Point(bitmap.getWidth(), bitmap.getHeight());
                        MainActivity.surfaceView.setBitmap(bitmap);
                        break;
                    }
                    case 10000: {
                        if (MainActivity.monitorConfig == null) {
                            // The config is created on the first 10000 packet only; later ones
                            // parse into the same object, each with its own length.
                            MainActivity.monitorConfig = new LicenseInfoPacket(p);
                        }
                        MainActivity.monitorConfig.length = p.length;
                        switch (MainActivity.monitorConfig.parse(readBuffer, 8)) {
                            // Result 2 rebuilds the monitor menu. Other results can show the
                            // advert, and setting demoMode first makes that happen at most once.
                            case 2: {
                                MainActivity.instance.runOnUiThread(new ReaderUiRefreshRunnable(this));
                            }
                            break;
                            default: {
                                if ((!MainActivity.monitorConfig.licensed) && (!MainActivity.monitorConfig.demoMode) && MainActivity.showAdvert) {
                                    MainActivity.monitorConfig.demoMode = true;
                                    MainActivity.instance.runOnUiThread(new LaunchAdvertRunnable(this));
                                }
                            }
                            break;
                        }
                    }
                    break;
                    default:
                        break;
                }
                MainActivity.pauseBriefly();

            } catch (Exception e) {
                Log.e("USBMobileMonitor", "MainActivity::Run " + e.getMessage());
                MainActivity.pauseBriefly();
            }
        }
    }
}
