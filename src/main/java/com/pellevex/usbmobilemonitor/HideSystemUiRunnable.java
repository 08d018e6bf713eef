/*
 * Hides the system bars through the shared surface view. The output thread posts it to the UI
 * thread when the action bar is hidden, and any exception is swallowed.
 */
package com.pellevex.usbmobilemonitor;

import android.view.View;

class HideSystemUiRunnable implements Runnable {
    final OutputThreadWorker outputWorker;

    HideSystemUiRunnable(OutputThreadWorker outputWorker) {
        this.outputWorker = outputWorker;
    }

    @Override
    public void run() {
        @SuppressWarnings("deprecation") int newUiOptions = 0;
        try {
            // From API 14 the navigation-hide and immersive flags are combined. On API 11 to 13
            // only the status bar is hidden, and below 11 nothing is set.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                //for new api versions.
                newUiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE;
                MainActivity.surfaceView.setSystemUiVisibility(newUiOptions);

            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                newUiOptions |= View.STATUS_BAR_HIDDEN;
                MainActivity.surfaceView.setSystemUiVisibility(newUiOptions);
            }
        } catch (Exception ignored) {
        }
    }
}
