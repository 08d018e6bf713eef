/*
 * Uncaught-exception handler that logs the throwable's message, where String.valueOf turns a null
 * message into the text "null", and then holds the failing thread for two seconds.
 */
package com.pellevex.usbmobilemonitor;

import android.util.Log;

class CrashHandler implements Thread.UncaughtExceptionHandler {
    final MainActivity mainActivity;

    CrashHandler(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Log.e("USBMobileMonitor", String.valueOf(e.getMessage()));
        MainActivity.sleepMillis(2000);
    }
}
