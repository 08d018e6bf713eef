/*
 * Starts MainActivity as Android would on an accessory attach and lets it run for a set time
 * against the file the accessory property names. It then saves the surface to a PNG and prints
 * which activity is in front. Activities the app starts along the way are built and set up in
 * turn.
 */
package com.pellevex.usbmobilemonitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start against the stand-ins: Robolectric plays Android and the socat pair made by
 * stubs/MonitorHost.java plays the USB cable. Not a test (the suite skips it); run it as
 * mvn -q test -Dtest=UsbAttachLaunch -Daccessory=DIR/app -Dseconds=N -Dscreen=FILE.png
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
public class UsbAttachLaunch {

    @Test
    public void plugInCable() throws Exception {
        Path accessoryDir = RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory");
        // Opening the accessory through the shadowed UsbManager reaches this link, so the app
        // reads and writes the named file; without the accessory property, Paths.get throws.
        Files.createSymbolicLink(accessoryDir.resolve("usb-accessory-file"), Paths.get(System.getProperty("accessory")));
        UsbAccessory accessory = new UsbAccessory("Pellevex Technologies", "Monitor", "USB monitor", "1.0", null, "1");
        Context context = RuntimeEnvironment.getApplication();
        // The accessory is registered as attached as well as carried in the launch intent.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).setAttachedUsbAccessory(accessory);

        Intent attached = new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED).putExtra(UsbManager.EXTRA_ACCESSORY, accessory);
        Activity front = Robolectric.buildActivity(MainActivity.class, attached).setup().get();
        SurfaceHolder holder = MainActivity.surfaceView.getHolder();
        // Nothing tells the fake holder that a surface exists, so each callback MainActivity
        // registered is called by hand.
        for (SurfaceHolder.Callback callback : shadowOf(MainActivity.surfaceView).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(holder);

        long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("seconds", "20"));
        while (System.currentTimeMillis() < end) {
            // The main looper is paused, so posted work runs only when idled here; started
            // activities are only recorded, so each is built from its class name.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null)
                front = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
            // The pause leaves other threads time between passes.
            Thread.sleep(50);
        }

        // Native graphics mode makes the drawing give real pixels, at the view size the landscape
        // qualifiers give.
        Bitmap screen = Bitmap.createBitmap(MainActivity.surfaceView.getWidth(), MainActivity.surfaceView.getHeight(), Bitmap.Config.ARGB_8888);
        MainActivity.surfaceView.draw(new Canvas(screen));
        try (FileOutputStream file = new FileOutputStream(System.getProperty("screen", "screen.png"))) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        System.out.println("In front: " + front.getClass().getSimpleName());
    }
}
