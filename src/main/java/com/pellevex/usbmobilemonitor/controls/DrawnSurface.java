/*
 * Paints the latest monitor frame onto a SurfaceView with zoom and scroll, or centered status text
 * while no frame exists, and turns touches into RectPacket commands. Frame producers call
 * setBitmap or updateBitmap, which change the bitmap under bitmapLock and then set redraw under
 * drawLock to wake run(), a loop meant for its own thread that locks the holder's canvas and calls
 * draw. Touch positions pass through toContentCoords and MainActivity.applyMonitorOffset, are
 * normalized by the size recorded in onSizeChanged, and go onto MainActivity.commandQueue.
 */
package com.pellevex.usbmobilemonitor.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.view.MotionEventCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.pellevex.usbmobilemonitor.MainActivity;
import com.pellevex.usbmobilemonitor.protocol.RectPacket;

/**
 * Custom view for displaying frames from the monitor.
 */
public class DrawnSurface extends SurfaceView implements Runnable {

    /**
     * Volatile because setSurface writes it and run() reads it on the drawing thread; while it is
     * null, run() drops pending redraws.
     */
    private volatile SurfaceHolder surfaceHolder = null;

    /**
     * Zooming factor.
     */
    private float scale = 1;

    /**
     * Offset (scrolled) of the content.
     */
    private Point scrollOffset = new Point(0, 0);

    /**
     * Bitmap to render.
     */
    private Bitmap bitmap = null;
    /**
     * Guards bitmap, scale and scrollOffset. Code takes bitmapLock before drawLock, and run()
     * releases drawLock before draw() takes bitmapLock.
     */
    private Object bitmapLock = new Object();
    /**
     * Used only for wait/notify to wake run(). A change made while run() is drawing stays pending
     * in redraw, so run() paints it next without waiting.
     */
    private Object drawLock = new Object();
    /**
     * Set by every change and cleared by run() just before painting, so several changes made
     * during one paint collapse into a single redraw.
     */
    private boolean redraw = false;

    /**
     * Text to draw when there is no bitmap to render.
     */
    private String connectionStatus = "";

    /**
     * Constructors
     */
    public DrawnSurface(Context context) {
        super(context);
        init();
    }

    public DrawnSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DrawnSurface(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // SurfaceView skips onDraw by default; clearing this flag lets the view system call it.
        setWillNotDraw(false);
    }

    /**
     * Apply zooming.
     * @param value Zooming factor; < 1 decreases zoom, > 1 increases zoom.
     */
    public void zoom(float value) {
        synchronized (bitmapLock) {
            // The offset scales with the zoom so the view keeps showing about the same content;
            // the int fields truncate, e.g. (5, 10) zoomed by 1.5 becomes (7, 15).
            scale *= value;
            scrollOffset.x *= value;
            scrollOffset.y *= value;
            // Re-setting the current bitmap copies it again and wakes run(); the nested lock on
            // bitmapLock is reentrant.
            setBitmap(bitmap);
        }
    }

    public void setBitmap(Bitmap bitmap) {
        synchronized (bitmapLock) {
            // The copy is mutable ARGB_8888, which updateBitmap needs in order to draw patches
            // into it through a Canvas.
            this.bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        synchronized (drawLock) {
            redraw = true;
            drawLock.notify();
        }
    }

    public void updateBitmap(Bitmap upd, int x, int y) {
        synchronized (bitmapLock) {
            if (bitmap == null) {
                this.bitmap = upd.copy(Bitmap.Config.ARGB_8888, true);
            } else {
                // The patch is drawn over the stored frame with its top-left at (x, y) in frame
                // pixels; with no frame yet, the patch itself becomes the frame and x, y are
                // ignored.
                Canvas tmp = new Canvas(bitmap);
                tmp.drawBitmap(upd, x, y, null);
            }
        }
        synchronized (drawLock) {
            redraw = true;
            drawLock.notify();
        }
    }

    /**
     * Adds the offset in scaled pixels, then clamps each axis to [0, scale * bitmap size - view
     * size], e.g. scale 2, an 800-pixel frame and a 1000-pixel view allow x from 0 to 600.
     */
    public void scrollBy(Point offset) {
        synchronized (bitmapLock) {
            scrollOffset.x += offset.x;
            scrollOffset.y += offset.y;

            scrollOffset.x = Math.max(scrollOffset.x, 0);
            scrollOffset.y = Math.max(scrollOffset.y, 0);
            if (bitmap != null)
            {
                if (scale * bitmap.getWidth() > getWidth())
                    scrollOffset.x = (int)Math.min(scrollOffset.x, scale * bitmap.getWidth() - getWidth());
                else
                    scrollOffset.x = 0;
                if (scale * bitmap.getHeight() > getHeight())
                    scrollOffset.y = (int)Math.min(scrollOffset.y, scale * bitmap.getHeight() - getHeight());
                else
                    scrollOffset.y = 0;
                // Only a known bitmap triggers a redraw; without one, the offset is only kept at
                // zero or above.
                setBitmap(bitmap);
            }
        }
    }

    /**
     * Check is there any bitmap to draw.
     * @return True if there is a bitmap.
     */
    public boolean hasBitmap()
    {
        return bitmap != null;
    }

    /**
     * Packs a touch into a RectPacket: the masked action, the pointer id, and the content position
     * scaled to 0x8000 per view size.
     */
    private void sendTouchEvent(int action, int touchId, float x, float y)
    {
        RectPacket packet = new RectPacket();
        try {
            packet.action = action;
            packet.pointerId = touchId;
            Point contentOffset = new Point(Math.round(x), Math.round(y));
            toContentCoords(contentOffset);
            MainActivity.applyMonitorOffset(contentOffset);
            // Positions are scaled against the view size, not the frame size: in a 1000-pixel-wide
            // view, content x 500 becomes 500 * 32768 / 1000 = 16384.
            packet.x = contentOffset.x * 0x8000 / viewWidth;
            packet.y = contentOffset.y * 0x8000 / viewHeight;
            // An interrupt while queuing is logged, and this touch is dropped.
            MainActivity.commandQueue.put(packet);

        } catch (InterruptedException e) {
            Log.e("HandleTouchEvent:", e.getMessage());
        }
    }

    /**
     * Handle touch events; queues them as packets for the monitor.
     * @param event Motion event.
     * @return true if event is handled.
     */
    public boolean handleTouchEvent(MotionEvent event)
    {
        int eventAction = MotionEventCompat.getActionMasked(event);
        Log.d("HandleTouchEvent:", MotionEvent.actionToString(eventAction));
        switch (eventAction )
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP: {
                // For these actions only the pointer at the action index changed, so only that
                // pointer is sent.
                final int pointerIndex = event.getActionIndex();
                float x = event.getX(pointerIndex);
                float y = event.getY(pointerIndex);
                int id = event.getPointerId(pointerIndex);
                sendTouchEvent(eventAction, id, x, y);
                return true;
            }

            case MotionEvent.ACTION_MOVE: {
                // Send all Historical event.

                final int pointerCount = event.getPointerCount();
                final int historySize = event.getHistorySize();

                // Historical samples in time order, all pointers per sample.
                for (int h = 0; h < historySize; h++) {
                    for (int p = 0; p < pointerCount; p++) {
                        float x = event.getHistoricalX(p, h);
                        float y = event.getHistoricalY(p, h);
                        int id = event.getPointerId(p);
                        sendTouchEvent(eventAction, id, x, y);
                    }
                }

                // Send Current event.

                for (int p = 0; p < pointerCount; p++) {
                    float x = event.getX(p);
                    float y = event.getY(p);
                    int id = event.getPointerId(p);
                    sendTouchEvent(eventAction, id, x, y);
                }
                return true;
            }
            default: {
                return super.onTouchEvent(event);
            }
        }
    }

    /**
     * Transform coordinates from view to content.
     * @param p View coordinates
     */
    public void toContentCoords(Point p)
    {
        // Reverses the draw mapping by adding the scroll and then dividing by the scale; e.g. view
        // x 100 with scroll 200 at scale 2 gives content x 150.
        p.x = (int)((p.x + scrollOffset.x) / scale);
        p.y = (int)((p.y + scrollOffset.y) / scale);
    }

    @Override
    public void draw(Canvas c) {
        synchronized (bitmapLock) {
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            if (c != null && bitmap != null) {
                // Source rect - what we want to copy from the frame.
                Rect sourceRect = new Rect();
                // The source window starts at the scroll in frame pixels and spans one view's
                // worth of frame; e.g. a 1000-pixel view at scale 2 with scroll 200 gives left
                // 100, right 600.
                sourceRect.top = (int) (scrollOffset.y / scale);
                sourceRect.left = (int) (scrollOffset.x / scale);
                sourceRect.right = sourceRect.left + (int) Math.min(getWidth() / scale, bitmap.getWidth());
                sourceRect.bottom = sourceRect.top + (int) Math.min(getHeight() / scale, bitmap.getHeight());

                // Destination rect - where frame is copied on the view.
                Rect destRect = null;

                // Color rects for 'N/A' areas.
                Rect rightRect = null;
                Rect bottomRect = null;

                // If sending gestures - always scale frame to fit view.
                if (MainActivity.sendGestureEvents) {
                    // With gestures forwarded, the whole frame is stretched to the view, because a
                    // null source rect makes drawBitmap use the entire bitmap.
                    destRect = new Rect();
                    destRect.left = 0;
                    destRect.top = 0;
                    destRect.right = getWidth();
                    destRect.bottom = getHeight();
                    sourceRect = null;
                } else {
                    destRect = new Rect();
                    destRect.left = 0;
                    destRect.top = 0;
                    // A scaled frame smaller than the view fills only its top-left part, e.g.
                    // scale 1 with an 800-pixel frame in a 1000-pixel view ends at 800.
                    destRect.right = (int) Math.min(getWidth(), scale * bitmap.getWidth());
                    destRect.bottom = (int) Math.min(getHeight(), scale * bitmap.getHeight());

                    // Compute N/A areas rects.
                    if (destRect.right < getWidth())
                        rightRect = new Rect(destRect.right + 1, 0, getWidth(), getHeight());
                    // The leftover strips to the right of and below the frame are painted with the
                    // default Paint color, black.
                    if (destRect.bottom < getHeight())
                        bottomRect = new Rect(0, destRect.bottom + 1, getWidth(), getHeight());
                }

                // Draw N/A
                if (bottomRect != null)
                    c.drawRect(bottomRect, paint);
                if (rightRect != null)
                    c.drawRect(rightRect, paint);

                // Draw actual frame
                c.drawBitmap(bitmap, sourceRect, destRect, paint);
            } else if (c != null) {
                String[] lines = connectionStatus.split("\n");

                TextPaint textPaint = new TextPaint();
                textPaint.setColor(Color.WHITE);
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setTextSize(18 * getContext().getResources().getDisplayMetrics().density);

                // Places the first baseline three line heights above a single line centered on the
                // view, so a seven-line status comes out vertically centered.
                float textY = (textPaint.descent() - textPaint.ascent()) / 2 - textPaint.descent() - 3 * (textPaint.descent() - textPaint.ascent());

                RectF r = new RectF(0, 0, getWidth(), getHeight());

                for (String line : lines) {
                    c.drawText(line, r.centerX(), r.centerY() + textY, textPaint);
                    textY += textPaint.descent() - textPaint.ascent();
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        draw(canvas);
    }

    /**
     * Last known view size, used as the divisor for touch normalization; 1000 until the first
     * onSizeChanged.
     */
    private int viewWidth = 1000;
    private int viewHeight = 1000;

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        viewWidth = w;
        viewHeight = h;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public void run() {
        // Redraws once per pending change on drawLock. Any exception, including an interrupt
        // during wait, logs and ends the thread. The finally block still posts a locked canvas.
        while (true)
        {
            Canvas c = null;

            try
            {
                // Sleeps until a change sets redraw; the loop also absorbs spurious wakeups.
                synchronized (drawLock) {
                    while (!redraw)
                        drawLock.wait();
                    // Clearing before painting means a change that arrives during draw sets redraw
                    // again and is painted on the next pass.
                    redraw = false;
                }
                // With no holder, the pending change is consumed without being painted.
                if (surfaceHolder == null)
                    continue;

                // lockCanvas can return null; draw() then paints nothing, and the finally block
                // skips posting.
                c = this.surfaceHolder.lockCanvas(null);
                draw(c);
            }
            catch (Exception ex)
            {
                Log.e("gDrawThreadWorker-> %s", ex.getMessage());
                return;
            }
            finally
            {
                if (c != null)
                {
                    this.surfaceHolder.unlockCanvasAndPost(c);
                }
            }
        }
    }

    /**
     * Only stores the text; it appears on the next draw while no bitmap is set, which this setter
     * does not request.
     */
    public void setConnectionStatus(String status)
    {
        this.connectionStatus = status;
    }

    public void setSurface(SurfaceHolder holder) {
        this.surfaceHolder = holder;
    }
}
