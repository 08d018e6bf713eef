package com.pellevex.usbmobilemonitor;

import android.view.SurfaceHolder;

class SurfaceCallback implements SurfaceHolder.Callback {
    final MainActivity mainActivity;

    SurfaceCallback(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * Stops the old display thread and waits for it to end before a new one starts, so at most
     * one draws. Errors are ignored, and the reference is always cleared.
     */
    private void stopDisplayThread() {
        if (MainActivity.controlThread != null) {
            try {
                MainActivity.controlThread.interrupt();
                MainActivity.controlThread.join();
            } catch (Exception ignored) {
            }
        }

        MainActivity.controlThread = null;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder,
                               int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        stopDisplayThread();
        // The surface is set before the thread starts, so the thread sees the holder.
        MainActivity.surfaceView.setSurface(holder);
        holder.setKeepScreenOn(true);
        MainActivity.controlThread = new Thread(MainActivity.surfaceView);
        MainActivity.controlThread.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopDisplayThread();
        // The surface is cleared only after the thread has been stopped.
        MainActivity.surfaceView.setSurface(null);
    }
}
