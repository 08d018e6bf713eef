/*
 * Drives one MainActivity through a whole session over a pseudo-terminal pair: plugIn links the
 * app's accessory file to one end, the test writes packets to the other, and a daemon thread turns
 * everything the phone writes into queued packets stamped with their arrival time. Every packet,
 * both ways, is an 8-byte little-endian header of code and body length, followed by the body. The
 * steps share the static socat process, output stream, queue and activity, and must run in the
 * given order because each relies on what earlier steps left. expect and nextNonPing take packets
 * off the queue, and waitFor pumps the main looper until the app's UI shows what was sent.
 */
package com.pellevex.usbmobilemonitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SubMenu;
import android.view.View;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowViewConfiguration;

/**
 * The jobs that need the cable, in the order of one session: the test plays the PC over a socat
 * pseudo-terminal pair that stands in for the USB cable. One test method, since the app's threads
 * and fields live as long as the process; it runs in its own JVM.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConnectedTest {
    /**
     * Both colours are fully opaque: png() writes RGB with no alpha, and shownPixel compares the
     * decoded pixels with these ARGB values.
     */
    private static final int BLUE = 0xff1e50c8;
    private static final int RED = 0xffff0000;

    /**
     * Kept static so the static unplug can end the process after the test.
     */
    private static Process socat;
    private static FileOutputStream toPhone;
    /**
     * Filled only by the reader thread in plugIn; each entry holds the code, the body, then an
     * 8-byte arrival time, little-endian, with its position at 0.
     */
    private static final LinkedBlockingQueue<ByteBuffer> fromPhone = new LinkedBlockingQueue<>();
    private static MainActivity activity;

    /** One session from plug-in to detach; each step is one job, in the order a session runs them. */
    @Test
    public void sessionOverTheCable() throws Exception {
        // Order matters: for example, the patch step paints over the 800 x 600 blue frame that the
        // frame step left, and the detach step needs the threads the plug-in started.
        plugIn();
        plugInAsksForMonitorsAndSendsImageSettings();
        pingsEverySecondWhileIdle();
        frameIsShownAndAsksForMonitorsAndLicence();
        patchIsPaintedAtItsOrigin();
        monitorListFillsMonitorsMenu();
        demoLicenceOpensAdvertOnceAndAKeyLicenses();
        systemUiIsHiddenAgainAfterSendingWhileBarIsHidden();
        detachStopsCommunicationAndFinishes();
    }

    private void plugIn() throws Exception {
        Path dir = Files.createTempDirectory("cable");
        // rawer puts both ends in raw mode so packet bytes pass unchanged, and link gives each end
        // a fixed name under dir.
        socat = new ProcessBuilder("socat", "pty,rawer,link=" + dir.resolve("app"), "pty,rawer,link=" + dir.resolve("host")).start();
        // socat creates the links only some time after it starts, so both are awaited before use.
        while (!Files.exists(dir.resolve("app")) || !Files.exists(dir.resolve("host")))
            Thread.sleep(20);
        // The app opens its accessory file at this path in Robolectric's temp folder, so linking
        // that path to the app end makes the pty act as the cable.
        Files.createSymbolicLink(RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").resolve("usb-accessory-file"), dir.resolve("app"));
        toPhone = new FileOutputStream(dir.resolve("host").toFile());
        // A second stream on the same host end reads what the phone writes.
        DataInputStream in = new DataInputStream(new FileInputStream(dir.resolve("host").toFile()));
        Thread pc = new Thread(() -> {
            try {
                // Parses each phone packet: the 8-byte header gives the code and the body length,
                // then exactly that many body bytes are read.
                while (true) {
                    byte[] header = new byte[8];
                    in.readFully(header);
                    ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                    int code = h.getInt();
                    byte[] body = new byte[h.getInt()];
                    in.readFully(body);
                    // The arrival time goes after the body so ping timing can be measured; flip
                    // leaves the position at 0 for the caller's getInt.
                    fromPhone.add(ByteBuffer.allocate(4 + body.length + 8).order(ByteOrder.LITTLE_ENDIAN).putInt(code).put(body).putLong(System.currentTimeMillis()).flip());
                }
            } catch (IOException ended) {
            }
        });
        // Daemon, so a reader blocked on the pty does not keep the JVM alive.
        pc.setDaemon(true);
        pc.start();

        UsbAccessory accessory = new UsbAccessory("Pellevex Technologies", "Monitor", "", "1.0", null, "1");
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).setAttachedUsbAccessory(accessory);
        // With no permanent menu key the action bar is shown, which the system UI step checks
        // before hiding it.
        ShadowViewConfiguration.setHasPermanentMenuKey(false);
        Intent attached = new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED).putExtra(UsbManager.EXTRA_ACCESSORY, accessory);
        // Launches the activity with the attach action and the accessory in its extra.
        activity = Robolectric.buildActivity(MainActivity.class, attached).setup().get();
    }

    @AfterClass
    public static void unplug() {
        socat.destroy();
    }

    /** The next packet from the phone with this code (code, body, then arrival time in ms), skipping others. */
    private static ByteBuffer expect(int code) throws InterruptedException {
        // Packets with other codes are dropped while searching, so a later expect cannot find
        // them; getInt moves past the code, so the caller reads the body next.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ByteBuffer packet = fromPhone.poll(100, TimeUnit.MILLISECONDS);
            if (packet != null && packet.getInt() == code)
                return packet;
        }
        fail("no packet " + code + " from the phone");
        return null;
    }

    private static ByteBuffer nextNonPing() throws InterruptedException {
        while (true) {
            // Reads the code with an absolute getInt, so the returned buffer's position stays at 0
            // and the caller's first getInt gives the code.
            ByteBuffer packet = fromPhone.poll(10, TimeUnit.SECONDS);
            if (packet.getInt(0) != 2000)
                return packet;
        }
    }

    private static byte[] packet(int code, byte[]... parts) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts)
            body.write(part);
        // The header is the code, then the body length in bytes, little-endian: the same layout
        // the reader thread parses.
        return ByteBuffer.allocate(8 + body.size()).order(ByteOrder.LITTLE_ENDIAN).putInt(code).putInt(body.size()).put(body.toByteArray()).array();
    }

    /** Writes one packet whole, then pauses, as the PC program does. */
    private static void send(int code, byte[]... parts) throws Exception {
        toPhone.write(packet(code, parts));
        toPhone.flush();
        // The pause keeps separate sends from arriving together; the patch step writes two packets
        // in one write, without it, to test the combined case.
        Thread.sleep(100);
    }

    private static byte[] ints(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (int value : values)
            buffer.putInt(value);
        return buffer.array();
    }

    private static byte[] png(int width, int height, int argb) throws IOException {
        // TYPE_INT_RGB stores no alpha, so the colour's alpha byte is dropped here.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++)
                image.setRGB(x, y, argb);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    private static void sendText(String text) throws Exception {
        // Text goes as code 10000 in UTF-16LE with no terminator; the body length in the header
        // marks its end.
        send(10000, text.getBytes(StandardCharsets.UTF_16LE));
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            // Robolectric's main looper runs posted tasks only when idled, so each round idles it
            // to let the app's UI updates happen.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static int shownPixel(int x, int y) {
        // Renders the surface view into a fresh bitmap of its size, so the check sees what the
        // view draws, not just the frame bitmap.
        Bitmap screen = Bitmap.createBitmap(MainActivity.surfaceView.getWidth(), MainActivity.surfaceView.getHeight(), Bitmap.Config.ARGB_8888);
        MainActivity.surfaceView.draw(new Canvas(screen));
        return screen.getPixel(x, y);
    }

    private static Intent nextStarted() {
        shadowOf(Looper.getMainLooper()).idle();
        // Each call takes one started intent off the list, and returns null when none was started
        // since the last call.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private void plugInAsksForMonitorsAndSendsImageSettings() throws Exception {
        // The first two packets other than pings after plug-in: code 9000, then code 5000 with the
        // ints 75 and 0.
        assertEquals(9000, nextNonPing().getInt());
        ByteBuffer settings = nextNonPing();
        assertArrayEquals(new int[] {5000, 75, 0}, new int[] {settings.getInt(), settings.getInt(), settings.getInt()});
    }

    private void pingsEverySecondWhileIdle() throws Exception {
        // A ping has no body: its arrival time follows the code. A missed ping gives about 2 s.
        long first = expect(2000).getLong(4);
        long gap = expect(2000).getLong(4) - first;
        // The lower bound catches pings sent too close together.
        assertTrue("gap " + gap, gap > 500 && gap < 1800);
    }

    private void frameIsShownAndAsksForMonitorsAndLicence() throws Exception {
        byte[] image = png(800, 600, BLUE);
        // Body of code 10002: x 0, y 0, the width times 4, the PNG length, then the PNG bytes.
        send(10002, ints(0, 0, 800 * 4, image.length), image);
        waitFor("frame", () -> MainActivity.surfaceView.hasBitmap());
        assertEquals(new Point(800, 600), MainActivity.frameSize);
        assertEquals(BLUE, shownPixel(10, 10));
        // A new frame makes the app send 9000 and then 8000; since expect drops what it skips,
        // this also checks their order.
        expect(9000);
        expect(8000);
    }

    private void patchIsPaintedAtItsOrigin() throws Exception {
        byte[] image = png(16, 16, RED);
        // Body of code 10003: origin 100, 50, width times 4, PNG length, then width and height 16
        // and 16, then the PNG bytes.
        send(10003, ints(100, 50, 16 * 4, image.length, 16, 16), image);
        // (108, 58) is the patch's centre, 8 pixels in from its origin.
        waitFor("patch", () -> shownPixel(108, 58) == RED);
        // Two patches in one write reach the phone in one read: each is painted.
        ByteArrayOutputStream both = new ByteArrayOutputStream();
        both.write(packet(10003, ints(150, 50, 16 * 4, image.length, 16, 16), image));
        both.write(packet(10003, ints(200, 50, 16 * 4, image.length, 16, 16), image));
        toPhone.write(both.toByteArray());
        waitFor("two patches", () -> shownPixel(158, 58) == RED && shownPixel(208, 58) == RED);
        // (90, 40) and (120, 70) lie just outside the first patch, which covers x 100 to 115 and y
        // 50 to 65, so the patch was neither moved nor enlarged.
        assertEquals(BLUE, shownPixel(90, 40));
        assertEquals(BLUE, shownPixel(120, 70));
        // Patches leave the frame size that the full frame set.
        assertEquals(new Point(800, 600), MainActivity.frameSize);
    }

    private void monitorListFillsMonitorsMenu() throws Exception {
        // The leading 2 is the selected monitor, counted from 1, so item 2 ends up checked; each
        // monitor follows as left, top, right, bottom, so monitor 2's title reads 3200 - 1920 =
        // 1280 by 1024 - 0 = 1024.
        sendText("MONITORS=2,0,0,1920,1080,1920,0,3200,1024");
        SubMenu monitors = shadowOf(activity).getOptionsMenu().findItem(R.id.miMonitors).getSubMenu();
        waitFor("menu", () -> monitors.size() == 2 && monitors.getItem(0).getTitle().toString().startsWith("Monitor 1 ("));
        assertEquals("Monitor 1 (1920 x 1080)", monitors.getItem(0).getTitle().toString());
        assertEquals("Monitor 2 (1280 x 1024)", monitors.getItem(1).getTitle().toString());
        assertFalse(monitors.getItem(0).isChecked());
        assertTrue(monitors.getItem(1).isChecked());
    }

    private void demoLicenceOpensAdvertOnceAndAKeyLicenses() throws Exception {
        sendText("LICENSE=DEMO");
        waitFor("advert", () -> MainActivity.monitorConfig.demoMode);
        assertEquals(AdvertActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(MainActivity.monitorConfig.licensed);

        sendText("LICENSE=DEMO");
        // A repeated DEMO while demo mode is set must start nothing; 300 ms gives the app time to
        // handle it before the check.
        Thread.sleep(300);
        assertNull(nextStarted());

        sendText("LICENSE=KEY-1");
        waitFor("licence", () -> MainActivity.monitorConfig.licensed);
    }

    private void systemUiIsHiddenAgainAfterSendingWhileBarIsHidden() throws Exception {
        // Showing because plugIn said there is no permanent menu key.
        assertTrue(activity.getActionBar().isShowing());
        shadowOf(activity).clickMenuItem(R.id.miHideActionBar);
        assertFalse(activity.getActionBar().isShowing());
        // Clears the flags, so the wait below passes only if sending the key sets them again.
        MainActivity.surfaceView.setSystemUiVisibility(0);
        // Sending DEL to the PC is the send that must hide the system UI again while the bar is
        // hidden.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        int hidden = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        waitFor("system UI hidden", () -> (MainActivity.surfaceView.getSystemUiVisibility() & hidden) == hidden);
    }

    private void detachStopsCommunicationAndFinishes() throws Exception {
        Map<Field, Thread> workers = new HashMap<>();
        // Takes the worker threads before detach, because the fields are expected to be null
        // afterwards.
        for (String name : new String[] {"readerThread", "writerThread", "processThread"}) {
            Field field = MainActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            workers.put(field, (Thread) field.get(null));
        }
        // The broadcast carries no accessory extra, so the app must act on the action alone.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED));
        waitFor("finish", () -> activity.isFinishing());
        assertNull(MainActivity.accessory);
        try {
            // A read on the closed input throws, which shows that detach closed it.
            MainActivity.accessoryInput.read();
            fail("input still open");
        } catch (IOException closed) {
        }
        // Closing a stream here does not end a read that waits on it, as Android's does; a packet ends it.
        send(2000);
        for (Map.Entry<Field, Thread> worker : workers.entrySet()) {
            // join bounds the wait at 3 s; each field must also be cleared.
            worker.getValue().join(3000);
            assertFalse(worker.getKey().getName() + " still runs", worker.getValue().isAlive());
            assertNull(worker.getKey().get(null));
        }
    }
}
