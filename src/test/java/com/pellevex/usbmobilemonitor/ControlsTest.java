/*
 * Tests the two custom controls on their own: DrawnSurface's mapping from view to frame pixels
 * under scroll and zoom, how it draws the frame in each input mode, and its drawing thread; and
 * OnOffImageButton's toggle. Surfaces are laid out by hand and given a bitmap directly. The static
 * gesture-mode flag is reset after each test, since DrawnSurface reads it when drawing.
 */
package com.pellevex.usbmobilemonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.pellevex.usbmobilemonitor.controls.DrawnSurface;
import com.pellevex.usbmobilemonitor.controls.OnOffImageButton;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void mouseMode() {
        // sendGestureEvents is static and outlives the test, so the next test starts in mouse
        // mode.
        MainActivity.sendGestureEvents = false;
    }

    private DrawnSurface surface(int width, int height, Bitmap frame) {
        DrawnSurface surface = new DrawnSurface(context);
        // layout gives the view its size directly, with no parent or window.
        surface.layout(0, 0, width, height);
        surface.setBitmap(frame);
        return surface;
    }

    private static Point content(DrawnSurface surface, int x, int y) {
        Point p = new Point(x, y);
        // toContentCoords changes the point in place, from view to frame pixels.
        surface.toContentCoords(p);
        return p;
    }

    private static int color(OnOffImageButton button) {
        return ((GradientDrawable) button.getDrawable()).getColor().getDefaultColor();
    }

    @Test
    public void onOffButtonTogglesImageOnlyWhileLockedBeforeLaterListeners() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.on_src, "@drawable/ad_developer")
                .addAttribute(R.attr.off_src, "@drawable/ad_server")
                .build();
        OnOffImageButton button = new OnOffImageButton(context, attrs);
        int on = 0xff2e7d32;
        int off = 0xffef6c00;
        // A new button starts off, showing the off colour.
        assertEquals(off, color(button));
        List<Boolean> seenByListener = new ArrayList<>();
        // Records the state at click time, which shows whether the toggle ran before this
        // listener.
        button.setOnClickListener(v -> seenByListener.add(button.getIsOn()));

        button.performClick();
        assertEquals(on, color(button));
        button.performClick();
        assertEquals(off, color(button));
        // Unlocked, a click leaves the state alone; the listener still runs and sees false.
        button.setLocked(false);
        button.performClick();
        assertFalse(button.getIsOn());
        assertEquals(List.of(true, false, false), seenByListener);
    }

    @Test
    public void scrollIsClampedToTheScaledFrame() {
        DrawnSurface surface = surface(800, 600, Bitmap.createBitmap(1000, 700, Bitmap.Config.ARGB_8888));
        // At 1.5 the frame is 1500 x 1050 view pixels, so the scroll clamps to 1500 - 800 = 700
        // across and to 0 down; view x 350 then maps to (350 + 700) / 1.5 = 700.
        surface.zoom(1.5f);
        surface.scrollBy(new Point(10000, -50));
        assertEquals(new Point(700, 0), content(surface, 350, 0));

        // Once zoomed out, a scroll is clamped back so the view's top-left maps to the frame's
        // origin.
        surface.zoom(0.5f);
        surface.scrollBy(new Point(10, 10));
        assertEquals(new Point(0, 0), content(surface, 0, 0));
    }

    @Test
    public void zoomKeepsTheScrolledContentPoint() {
        DrawnSurface surface = surface(800, 600, Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888));
        // At scale 1 the scroll adds straight on: (50 + 100, 50 + 40) = (150, 90).
        surface.scrollBy(new Point(100, 40));
        assertEquals(new Point(150, 90), content(surface, 50, 50));
        // Zooming to 2 keeps frame point (100, 40) at the view's top-left, so view (50, 50) lands
        // 25 frame pixels further on: (125, 65).
        surface.zoom(2);
        assertEquals(new Point(125, 65), content(surface, 50, 50));
    }

    @Test
    public void frameIsStretchedOverTheViewOnlyInMultiTouchMode() {
        Bitmap frame = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        // A 20 x 10 frame in a 200 x 100 view: in mouse mode (190, 90) stays unpainted, so the
        // frame is not stretched; with gesture mode on it fills the view.
        DrawnSurface surface = surface(200, 100, frame);
        Bitmap screen = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        surface.draw(new Canvas(screen));
        assertEquals(Color.RED, screen.getPixel(5, 5));
        assertTrue(screen.getPixel(190, 90) != Color.RED);

        MainActivity.sendGestureEvents = true;
        surface.draw(new Canvas(screen));
        assertEquals(Color.RED, screen.getPixel(190, 90));
    }

    @Test
    public void frameArrivingWhileDrawingIsPaintedAfter() throws Exception {
        CountDownLatch drawing = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch drawnAgain = new CountDownLatch(1);
        // The first lockCanvas holds the drawing thread until released; a null canvas draws nothing.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> {
            if (!method.getName().equals("lockCanvas"))
                return null;
            if (drawing.getCount() > 0) {
                drawing.countDown();
                release.await();
            } else {
                drawnAgain.countDown();
            }
            return null;
        });
        DrawnSurface surface = new DrawnSurface(context);
        surface.setSurface(holder);
        Thread thread = new Thread(surface);
        thread.start();
        // Waits until the drawing thread is blocked waiting, so the setBitmap below has to wake
        // it.
        while (thread.getState() != Thread.State.WAITING)
            Thread.sleep(5);
        Bitmap frame = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        surface.setBitmap(frame);
        assertTrue(drawing.await(2, TimeUnit.SECONDS));
        // Arrives while the first draw is held inside lockCanvas; the test passes only if the
        // thread draws again after release rather than dropping this update.
        surface.updateBitmap(frame, 5, 5);
        release.countDown();
        assertTrue(drawnAgain.await(2, TimeUnit.SECONDS));
        // The thread is still waiting for work; interrupt asks it to stop.
        thread.interrupt();
    }
}
