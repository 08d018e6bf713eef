/*
 * Opens AdvertActivity from the main activity. The reader posts it to the UI thread when an
 * unlicensed config that is not in demo mode arrives and adverts are on.
 */
package com.pellevex.usbmobilemonitor;

import android.content.Intent;

class LaunchAdvertRunnable implements Runnable {
    final InputReaderWorker readerWorker;

    LaunchAdvertRunnable(InputReaderWorker readerWorker) {
        this.readerWorker = readerWorker;
    }

    @Override
    public void run() {
        Intent intent = new Intent(MainActivity.instance, AdvertActivity.class);
        MainActivity.instance.startActivity(intent);
    }
}
