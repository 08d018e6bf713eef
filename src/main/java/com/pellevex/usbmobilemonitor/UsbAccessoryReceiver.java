/*
 * Broadcast receiver for the accessory lifecycle. An attach passes the intent to
 * handleUsbAttached. A detach stops communication and then finishes the activity after a delay.
 * The app's own permission broadcast, when granted, picks the accessory and starts communication.
 * Anything thrown, including errors, is logged and dropped.
 */
package com.pellevex.usbmobilemonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.util.Log;

class UsbAccessoryReceiver extends BroadcastReceiver {
    final MainActivity mainActivity;

    UsbAccessoryReceiver(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();

            if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(action)) {
                mainActivity.handleUsbAttached(intent);
                // The attach is handled before the permission extra is checked, and a missing
                // grant is only logged.
                if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    Log.e("USBMobileMonitor", "Needs permission!!!");
                }
            } else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
                // Accessory detatched
                mainActivity.stopCommunication();
                // stopCommunication runs first. FinishDelayRunnable then waits three seconds on
                // the UI thread and finishes the activity.
                mainActivity.runOnUiThread(new FinishDelayRunnable(this));
            } else if ("com.pellevex.usbmobilemonitor.USBPERMISSION".equals(action)) {
                // We received the permission
                boolean permissionGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                if (permissionGranted) {
                    UsbManager usbManager = (UsbManager) mainActivity.getSystemService(Context.USB_SERVICE);
                    UsbAccessory[] list = usbManager.getAccessoryList();
                    // Only the first accessory whose manufacturer equals the fixed name is stored
                    // and used.
                    for (UsbAccessory accessory : list) {
                        if (accessory.getManufacturer().equals("Pellevex Technologies")) {
                            MainActivity.accessory = accessory;
                            mainActivity.startCommunication();
                            break;
                        }
                    }
                }
            }
        } catch (Throwable t) {
            Log.e("USBMobileMonitor", "BroadcastReceiver " + t.getMessage());
        }
    }
}
