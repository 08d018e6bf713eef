/*
 * Tests the parts of MainActivity that need no cable: menus, settings, monitor selection, key and
 * touch translation, keyboard handling, the about screen and the crash handler. Instead of reading
 * a wire, tests drain the static commandQueue and decode each packet as little-endian ints;
 * touches go straight to the static surfaceView and keys to the activity. Because MainActivity
 * keeps its state in static fields, resetProcessState sets them to known values before each test.
 * A custom shadow makes the window-scoped soft keyboard toggle take effect, and
 * attachUnopenableAccessory lets a test reach the permission and attach paths without a connection
 * starting.
 */
package com.pellevex.usbmobilemonitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RadioButton;

import com.pellevex.usbmobilemonitor.protocol.LicenseInfoPacket;
import com.pellevex.usbmobilemonitor.protocol.Packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowViewConfiguration;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowToggleInputMethodManager.class)
public class MainActivityTest {

    /** Android toggles the keyboard of the window given; Robolectric leaves this call out. */
    @Implements(InputMethodManager.class)
    public static class ShadowToggleInputMethodManager extends ShadowInputMethodManager {
        @Implementation
        protected void toggleSoftInputFromWindow(IBinder windowToken, int showFlags, int hideFlags) {
            // Routes to the shadow's own toggle, so isSoftInputVisible follows the calls the
            // activity makes.
            toggleSoftInput(showFlags, hideFlags);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final UsbAccessory accessory = new UsbAccessory("Pellevex Technologies", "Monitor", "", "1.0", null, "1");

    @Before
    public void resetProcessState() {
        MainActivity.commandQueue.clear();
        MainActivity.monitorConfig = null;
        MainActivity.accessory = null;
        MainActivity.sendGestureEvents = false;
        MainActivity.frameSize = new Point(1024, 768);
        ShadowViewConfiguration.setHasPermanentMenuKey(true);
    }

    /** A folder where the accessory file should be makes opening fail, so no connection starts here. */
    private void attachUnopenableAccessory() throws Exception {
        Files.createDirectories(RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").resolve("usb-accessory-file"));
        // The shadow reports this accessory as attached, so a launcher start finds it.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).setAttachedUsbAccessory(accessory);
    }

    private static MainActivity start(String action) {
        // setup runs the activity through create, start, resume and visible, so onCreate's work
        // and the options menu are in place.
        return Robolectric.buildActivity(MainActivity.class, new Intent(action)).setup().get();
    }

    private static void idle(int millis) {
        // Advances the main looper's clock and runs what falls due, which lets the gesture
        // timeouts for double tap and long press fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Each queued packet as the ints it puts on the wire. */
    private static List<int[]> sent() {
        List<Packet> packets = new ArrayList<>();
        // drainTo empties the queue, so each call sees only the packets queued since the last one.
        MainActivity.commandQueue.drainTo(packets);
        List<int[]> wire = new ArrayList<>();
        for (Packet p : packets) {
            byte[] bytes = new byte[p.size()];
            p.write(bytes);
            int[] ints = new int[bytes.length / 4];
            // int[0] is the code and int[1] the body length in bytes, as the sizes 8, 12, 20 and
            // 28 asserted below show.
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(ints);
            wire.add(ints);
        }
        return wire;
    }

    /** Mouse packets (3000 mode 0) as {x, y, action} each. */
    private static int[][] mouse() {
        List<int[]> wire = sent();
        int[][] out = new int[wire.size()][];
        for (int i = 0; i < out.length; i++) {
            // int[2] is the mode; x, y and the action follow it.
            assertEquals(3000, wire.get(i)[0]);
            assertEquals(0, wire.get(i)[2]);
            out[i] = new int[] {wire.get(i)[3], wire.get(i)[4], wire.get(i)[5]};
        }
        return out;
    }

    private static LicenseInfoPacket monitors(String text) {
        // Same UTF-16LE text as the PC's code 10000 packets in ConnectedTest.
        byte[] body = text.getBytes(StandardCharsets.UTF_16LE);
        LicenseInfoPacket packet = new LicenseInfoPacket();
        packet.length = body.length;
        packet.parse(body, 0);
        return packet;
    }

    private static MotionEvent touch(long down, long at, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow their index, and each pair in xy is one pointer's position.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(down, at, action, count, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    private static void dispatch(MotionEvent... events) {
        for (MotionEvent event : events)
            MainActivity.surfaceView.dispatchTouchEvent(event);
    }

    private static int windowCount(Activity activity) {
        // Each popup or menu panel adds a view to the window manager, so a rise by one shows that
        // a menu opened.
        return ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews().size();
    }

    private boolean softKeyboardShown() {
        return ((ShadowInputMethodManager) Shadow.extract(context.getSystemService(Context.INPUT_METHOD_SERVICE))).isSoftInputVisible();
    }

    @Test
    public void launcherStartShowsWaitingAndAsksPermissionForAttachedAccessory() throws Exception {
        attachUnopenableAccessory();
        MainActivity activity = start(Intent.ACTION_MAIN);

        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        MainActivity.surfaceView.draw(canvas);
        // With no frame yet, the first text drawn is the waiting message.
        assertEquals("Waiting for connection", shadowOf(canvas).getDrawnTextEvent(0).text);
        assertTrue(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_FULLSCREEN));
        // Any fixed orientation passes; only unspecified fails.
        assertTrue(activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        Intent permission = new Intent("com.pellevex.usbmobilemonitor.USBPERMISSION");
        // FLAG_NO_CREATE returns null unless an equal PendingIntent already exists, so non-null
        // shows that the start asked for USB permission with this action.
        assertNotNull(PendingIntent.getBroadcast(context, 0, permission, PendingIntent.FLAG_NO_CREATE));

        // A granted reply makes the app take the attached accessory; opening it then fails on the
        // directory, so no connection starts.
        context.sendBroadcast(permission.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // idle(0) runs the receiver work the broadcast posted to the main looper.
        idle(0);
        assertSame(accessory, MainActivity.accessory);
    }

    @Test
    public void newSurfaceEndsTheOldDrawingThread() {
        start(Intent.ACTION_MAIN);
        SurfaceHolder holder = MainActivity.surfaceView.getHolder();
        Set<SurfaceHolder.Callback> callbacks = shadowOf(MainActivity.surfaceView).getFakeSurfaceHolder().getCallbacks();
        // Calls surfaceCreated on every registered callback, as a new surface would.
        callbacks.forEach(callback -> callback.surfaceCreated(holder));
        Thread first = MainActivity.controlThread;
        callbacks.forEach(callback -> callback.surfaceCreated(holder));
        // Checked at once, with no wait, so surfaceCreated must have ended the old thread before
        // it returned.
        assertFalse(first.isAlive());
    }

    @Test
    public void attachBroadcastWhileRunningTakesItsOwnAccessory() throws Exception {
        attachUnopenableAccessory();
        start(Intent.ACTION_MAIN);
        // Here the accessory comes from the intent's extra.
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED).putExtra(UsbManager.EXTRA_ACCESSORY, accessory));
        idle(0);
        assertSame(accessory, MainActivity.accessory);
    }

    @Test
    public void tapClicksAtFramePointPlusSelectedMonitorOffset() {
        start(Intent.ACTION_MAIN);
        // Monitor 2 is selected and its left edge is 1920, so the frame point (100, 60) goes out
        // as (2020, 60).
        MainActivity.monitorConfig = monitors("MONITORS=2,0,0,1920,1080,1920,0,3200,1024");
        long t = SystemClock.uptimeMillis();
        dispatch(touch(t, t, MotionEvent.ACTION_DOWN, 100, 60), touch(t, t + 50, MotionEvent.ACTION_UP, 100, 60));
        // 400 ms lets the double-tap wait pass, so the single tap is sent.
        idle(400);
        // One tap is three packets at the same point: actions 0, 1 and 2.
        assertArrayEquals(new int[][] {{2020, 60, 0}, {2020, 60, 1}, {2020, 60, 2}}, mouse());
    }

    @Test
    public void doubleTapClicksTwice() {
        start(Intent.ACTION_MAIN);
        long t = SystemClock.uptimeMillis();
        dispatch(touch(t, t, MotionEvent.ACTION_DOWN, 100, 60), touch(t, t + 50, MotionEvent.ACTION_UP, 100, 60),
                touch(t + 100, t + 100, MotionEvent.ACTION_DOWN, 100, 60), touch(t + 100, t + 150, MotionEvent.ACTION_UP, 100, 60));
        idle(400);
        // The second tap adds actions 1 and 2 with no further 0: five packets in all.
        assertArrayEquals(new int[][] {{100, 60, 0}, {100, 60, 1}, {100, 60, 2}, {100, 60, 1}, {100, 60, 2}}, mouse());
    }

    @Test
    public void longPressRightClicksOrOpensMenuInTopLeftCorner() {
        MainActivity activity = start(Intent.ACTION_MAIN);
        long t = SystemClock.uptimeMillis();
        dispatch(touch(t, t, MotionEvent.ACTION_DOWN, 200, 300));
        // Holding for 700 ms passes the long-press delay before the finger lifts.
        idle(700);
        dispatch(touch(t, t + 700, MotionEvent.ACTION_UP, 200, 300));
        // A long press sends 3 and 4 where a tap sends 1 and 2.
        assertArrayEquals(new int[][] {{200, 300, 0}, {200, 300, 3}, {200, 300, 4}}, mouse());

        int windows = windowCount(activity);
        t = SystemClock.uptimeMillis();
        // Near the top-left corner a long press opens the menu and sends nothing.
        dispatch(touch(t, t, MotionEvent.ACTION_DOWN, 20, 20));
        idle(700);
        dispatch(touch(t, t + 700, MotionEvent.ACTION_UP, 20, 20));
        assertEquals(0, sent().size());
        assertEquals(windows + 1, windowCount(activity));
    }

    @Test
    public void dragAfterDoubleTapDownMovesWithButtonHeld() {
        start(Intent.ACTION_MAIN);
        long t = SystemClock.uptimeMillis();
        dispatch(touch(t, t, MotionEvent.ACTION_DOWN, 100, 60), touch(t, t + 50, MotionEvent.ACTION_UP, 100, 60),
                touch(t + 100, t + 100, MotionEvent.ACTION_DOWN, 100, 60), touch(t + 100, t + 150, MotionEvent.ACTION_MOVE, 140, 60),
                touch(t + 100, t + 200, MotionEvent.ACTION_MOVE, 180, 70), touch(t + 100, t + 250, MotionEvent.ACTION_UP, 180, 70));
        // The first tap sends only 0 and 1, and the 2 is held back until the drag ends; only the
        // last position, (180, 70), goes out as a 0 before it, and the move to (140, 60) adds no
        // packet.
        assertArrayEquals(new int[][] {{100, 60, 0}, {100, 60, 1}, {180, 70, 0}, {180, 70, 2}}, mouse());
    }

    @Test
    public void scrollPansAndPinchZoomsTheViewOnly() {
        start(Intent.ACTION_MAIN);
        // A 1000 x 1000 frame gives room to scroll and zoom.
        MainActivity.surfaceView.setBitmap(Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888));
        long t = SystemClock.uptimeMillis();
        // Dragging one finger 50 px left scrolls the view, so view (0, 0) maps to frame (50, 0).
        dispatch(touch(t, t, MotionEvent.ACTION_DOWN, 200, 200), touch(t, t + 50, MotionEvent.ACTION_MOVE, 150, 200),
                touch(t, t + 100, MotionEvent.ACTION_UP, 150, 200));
        Point origin = new Point(0, 0);
        MainActivity.surfaceView.toContentCoords(origin);
        assertEquals(new Point(50, 0), origin);

        // Starts 1 s later, well after the last gesture ended.
        t = SystemClock.uptimeMillis() + 1000;
        int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        // The two fingers move from 200 px apart to 320, which zooms in, so the frame point under
        // the view's left edge falls below 50.
        dispatch(touch(t, t, MotionEvent.ACTION_DOWN, 60, 200), touch(t, t + 10, secondDown, 60, 200, 260, 200),
                touch(t, t + 20, MotionEvent.ACTION_MOVE, 30, 200, 290, 200), touch(t, t + 30, MotionEvent.ACTION_MOVE, 0, 200, 320, 200));
        Point p = new Point(0, 0);
        MainActivity.surfaceView.toContentCoords(p);
        assertTrue("zoomed in: " + p, p.x < 50);
        // Neither the scroll nor the pinch sends anything.
        assertEquals(0, sent().size());
    }

    @Test
    public void multiTouchModeSendsEachPointerScaled() {
        start(Intent.ACTION_MAIN);
        // In gesture mode raw touches are sent instead of clicks.
        MainActivity.sendGestureEvents = true;
        int w = MainActivity.surfaceView.getWidth();
        int h = MainActivity.surfaceView.getHeight();
        long t = SystemClock.uptimeMillis();
        int secondUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        // A down at the view's centre, then the second pointer lifting at the bottom-right corner.
        dispatch(touch(t, t, MotionEvent.ACTION_DOWN, w / 2f, h / 2f), touch(t, t + 10, secondUp, w / 2f, h / 2f, w, h));
        List<int[]> wire = sent();
        // Body: mode 2, the action, the pointer index, then x and y scaled to the view; half the
        // width gives 0x4000 and the full width 0x8000.
        assertArrayEquals(new int[] {3000, 20, 2, MotionEvent.ACTION_DOWN, 0, 0x4000, 0x4000}, wire.get(0));
        assertArrayEquals(new int[] {3000, 20, 2, MotionEvent.ACTION_POINTER_UP, 1, 0x8000, 0x8000}, wire.get(1));
    }

    @Test
    public void keysGoAsPressAndReleaseWithShiftAround() {
        MainActivity activity = start(Intent.ACTION_MAIN);
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL)));
        // META_SHIFT_ON is set on both the down and the up.
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1, 0, KeyEvent.META_SHIFT_ON));
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_1, 0, KeyEvent.META_SHIFT_ON));
        List<int[]> wire = sent();
        assertEquals(6, wire.size());
        // Each key goes as a down (0) then an up (1); DEL goes as 8, and Shift+1 as 0x31 wrapped
        // in a 16 down and a 16 up.
        int[][] keys = {{8, 0}, {8, 1}, {16, 0}, {0x31, 0}, {0x31, 1}, {16, 1}};
        for (int i = 0; i < keys.length; i++)
            assertArrayEquals(new int[] {3000, 12, 1, keys[i][0], keys[i][1]}, wire.get(i));
    }

    @Test
    public void multiCharacterEventTypesEachCharacterInItsCase() {
        MainActivity activity = start(Intent.ACTION_MAIN);
        // A multi-character event carries its text, here "aB", instead of a key code.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), "aB", 0, 0)));
        // 'a' goes as 0x41 on its own, 'B' as 0x42 inside a 16 down and up, so only that wrap
        // carries the case.
        int[][] keys = {{0x41, 0}, {0x41, 1}, {16, 0}, {0x42, 0}, {0x42, 1}, {16, 1}};
        List<int[]> wire = sent();
        assertEquals(keys.length, wire.size());
        for (int i = 0; i < keys.length; i++)
            assertArrayEquals(new int[] {3000, 12, 1, keys[i][0], keys[i][1]}, wire.get(i));
    }

    @Test
    public void menuKeyOpensMenuAndBackIsLeftToTheSystem() {
        MainActivity activity = start(Intent.ACTION_MAIN);
        int windows = windowCount(activity);
        // MENU is consumed and opens a menu window.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertEquals(windows + 1, windowCount(activity));
        // BACK returns false so the system can handle it; neither key sends anything.
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(0, sent().size());
    }

    @Test
    public void hardwareKeyboardTogglesSoftKeyboardAndPauseHidesIt() {
        MainActivity activity = start(Intent.ACTION_MAIN);
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        // When a hardware keyboard appears, the soft keyboard is shown; when it is hidden again,
        // the soft keyboard goes too.
        config.keyboardHidden = Configuration.KEYBOARDHIDDEN_NO;
        activity.onConfigurationChanged(config);
        assertTrue(softKeyboardShown());
        config.keyboardHidden = Configuration.KEYBOARDHIDDEN_YES;
        activity.onConfigurationChanged(config);
        assertFalse(softKeyboardShown());

        config.keyboardHidden = Configuration.KEYBOARDHIDDEN_NO;
        activity.onConfigurationChanged(config);
        // Pause hides the soft keyboard even while the hardware keyboard is out.
        activity.onPause();
        assertFalse(softKeyboardShown());
    }

    @Test
    public void keyboardMenuShowsSoftKeyboard() {
        MainActivity activity = start(Intent.ACTION_MAIN);
        // Takes effect through the shadow's toggle defined at the top.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.miViewHideKeyboard));
        assertTrue(softKeyboardShown());
    }

    @Test
    public void settingsMenuSendsChoicesAndKeepsThemForNextStart() {
        // A licensed session with an 800 x 600 frame; the settings screen then opens with
        // firstResolution checked.
        MainActivity.frameSize = new Point(800, 600);
        MainActivity.monitorConfig = monitors("LICENSE=KEY-1");
        MainActivity activity = start(Intent.ACTION_MAIN);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.miQuality));
        // The settings screen is started for a result, and its intent is passed straight to a
        // built SettingActivity.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, request).setup().get();
        assertTrue(((RadioButton) settings.findViewById(R.id.firstResolution)).isChecked());

        settings.findViewById(R.id.secondResolution).performClick();
        settings.findViewById(R.id.radioButtonMultiTouch).performClick();
        settings.findViewById(R.id.radioButtonPNGCompression).performClick();
        settings.findViewById(R.id.ok_Submit).performClick();
        // Hands the settings' result back with request code 1, as the system would.
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        List<int[]> wire = sent();
        // The second resolution sends 7000 with 1024 x 768; PNG compression makes the last int of
        // 5000 a 1, after the 75 seen at plug-in.
        assertArrayEquals(new int[] {7000, 8, 1024, 768}, wire.get(0));
        assertArrayEquals(new int[] {5000, 8, 75, 1}, wire.get(1));
        assertTrue(MainActivity.sendGestureEvents);

        MainActivity.sendGestureEvents = false;
        // A fresh start restores multi-touch mode from the saved choice, and the settings screen
        // gets pngFormat 1 again.
        MainActivity next = start(Intent.ACTION_MAIN);
        assertTrue(MainActivity.sendGestureEvents);
        shadowOf(next).clickMenuItem(R.id.miQuality);
        assertEquals(1, shadowOf(next).getNextStartedActivityForResult().intent.getIntExtra("pngFormat", 0));
    }

    @Test
    public void returningUnlicensedResetsDemoModeAndAsksAgain() {
        MainActivity activity = start(Intent.ACTION_MAIN);
        MainActivity.monitorConfig = monitors("LICENSE=DEMO");
        MainActivity.monitorConfig.demoMode = true;
        // Request code 1 cancelled while unlicensed clears demo mode and sends 9000, then 8000,
        // again.
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_CANCELED, null);
        assertFalse(MainActivity.monitorConfig.demoMode);
        List<int[]> wire = sent();
        assertEquals(9000, wire.get(0)[0]);
        assertEquals(8000, wire.get(1)[0]);

        MainActivity.monitorConfig = monitors("LICENSE=KEY-1");
        // With a key licence the same result sends nothing.
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_CANCELED, null);
        assertEquals(0, sent().size());
    }

    @Test
    public void ctrlAltDelMenuSendsKey0xff() {
        MainActivity activity = start(Intent.ACTION_MAIN);
        shadowOf(activity).clickMenuItem(R.id.miSendCpApD);
        // The menu sends one key packet, key 0xff with 0.
        assertArrayEquals(new int[] {3000, 12, 1, 0xff, 0}, sent().get(0));
    }

    @Test
    public void hideActionBarMenuHidesBarAndNavigation() {
        // With no permanent menu key the action bar shows at start.
        ShadowViewConfiguration.setHasPermanentMenuKey(false);
        MainActivity activity = start(Intent.ACTION_MAIN);
        assertTrue(activity.getActionBar().isShowing());
        shadowOf(activity).clickMenuItem(R.id.miHideActionBar);
        assertFalse(activity.getActionBar().isShowing());
        int hidden = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        // Both the immersive and the hide-navigation flags must be set on the surface view.
        assertEquals(hidden, MainActivity.surfaceView.getSystemUiVisibility() & hidden);
    }

    @Test
    public void monitorMenuSendsRegionChecksItAndOffsetsTouches() {
        MainActivity activity = start(Intent.ACTION_MAIN);
        // Monitor 1 is selected at first, so the click changes the selection.
        MainActivity.monitorConfig = monitors("MONITORS=1,0,0,1920,1080,1920,0,3200,1024");
        assertTrue(shadowOf(activity).clickMenuItem(R.id.monitor2));
        // Body for code 9100: the chosen 2, monitor 2's left and top (1920, 0), its size 1280 x
        // 1024 from right minus left and bottom minus top, then 3200 and 1080, which match the
        // largest right and bottom edges.
        assertArrayEquals(new int[] {9100, 28, 2, 1920, 0, 1280, 1024, 3200, 1080}, sent().get(0));
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.monitor2).isChecked());
        Point p = new Point(100, 50);
        // applyMonitorOffset adds the selected monitor's left and top: (100 + 1920, 50 + 0).
        MainActivity.applyMonitorOffset(p);
        assertEquals(new Point(2020, 50), p);
    }

    @Test
    public void monitorOffsetNeedsAValidSelection() {
        Point p = new Point(100, 50);
        // No config, selection 3 with only two monitors, and selection 0 each leave the point as
        // it was.
        MainActivity.applyMonitorOffset(p);
        MainActivity.monitorConfig = monitors("MONITORS=3,0,0,1920,1080,1920,0,3200,1024");
        MainActivity.applyMonitorOffset(p);
        MainActivity.monitorConfig.selectedMonitor = 0;
        MainActivity.applyMonitorOffset(p);
        assertEquals(new Point(100, 50), p);
    }

    @Test
    public void aboutMenuOpensAboutScreenWithVendorLinks() {
        MainActivity activity = start(Intent.ACTION_MAIN);
        shadowOf(activity).clickMenuItem(R.id.miAbout);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), started.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, started).setup().get();

        // The web link and the image each start the same browser view intent.
        for (int id : new int[] {R.id.webLink, R.id.adView}) {
            about.findViewById(id).performClick();
            Intent browser = shadowOf(about).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals("https://www.monitorvendor.example/", browser.getDataString());
        }
        // skipAd finishes the screen; a second one, built with no intent, finishes on back.
        about.findViewById(R.id.skipAd).performClick();
        assertTrue(about.isFinishing());
        AboutActivity again = Robolectric.buildActivity(AboutActivity.class).setup().get();
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }

    @Test
    public void crashHandlerLogsUncaughtExceptions() throws Exception {
        start(Intent.ACTION_MAIN);
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("worker failed");
        });
        // After a start, an exception no code catches on any thread is logged with its message
        // under the app's tag.
        thread.start();
        thread.join();
        assertTrue(ShadowLog.getLogsForTag("USBMobileMonitor").stream().anyMatch(log -> "worker failed".equals(log.msg)));
    }
}
