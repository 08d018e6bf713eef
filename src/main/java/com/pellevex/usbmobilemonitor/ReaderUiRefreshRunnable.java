/*
 * Posted to the UI thread by the reader when parsing a config packet returns 2, so the monitor
 * menu is rebuilt there.
 */
package com.pellevex.usbmobilemonitor;

class ReaderUiRefreshRunnable implements Runnable {
    final InputReaderWorker readerWorker;

    ReaderUiRefreshRunnable(InputReaderWorker readerWorker) {
        this.readerWorker = readerWorker;
    }

    @Override
    public void run() {
        MainActivity.instance.updateMonitorMenu();
    }
}
