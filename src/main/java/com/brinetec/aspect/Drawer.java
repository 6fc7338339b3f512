/*
 * Draws a spectrogram. Chunks of frequency columns with 2049 bins each arrive through
 * appendSamples, are coloured by the shared palette and are stored as bitmaps that onDraw places 5
 * px apart from the left edge. The raw values are kept in samples, so renderBitmaps can redraw
 * everything after a double tap switches the palette. A long press puts a white pointer and a
 * translucent selector on the view overlay, horizontal drags move or resize the selector, and
 * applySelection turns its pixels into seconds on an AudioDecoder. PlaybackCursor moves a yellow 2
 * px line along the same overlay, following a player's position on a timed handler loop.
 */
package com.brinetec.aspect;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOverlay;
import android.widget.Button;

import java.util.Arrays;

class Drawer extends View {
    private Paint paint;
    /**
     * Scratch buffer for one chunk of at most 5 columns of 2049 bins, reused by appendSamples and
     * renderBitmaps to build each bitmap.
     */
    private int[] pixels;
    /**
     * Holds one bitmap per chunk, placed 5 px apart. It is null until the first chunk arrives and
     * again after clear, and onDraw then shows plain black.
     */
    private Bitmap[] bitmaps = null;
    /**
     * filledCount is how many leading slots of bitmaps are in use; sampleCount is how many floats
     * of samples are filled.
     */
    private int filledCount = 0;
    private int sampleCount = 0;
    private int width, height;
    private Button button;
    /**
     * True from a long press until resetSelection. It blocks a second long press and makes
     * skipTarget return the time under the pointer.
     */
    private boolean dragging = false;
    private ColorPalette colorMapper;
    private ViewOverlay overlay;
    private Drawable selector;
    private Drawable whitePointer;
    private Drawable yellowPointer;
    private Context context;
    private Viewer viewer;
    /**
     * The raw values of every stored chunk, back to back, kept so renderBitmaps can recolour them
     * with another palette.
     */
    private float[] samples;

    /**
     * Yellow 2 px playback line on the overlay. Times are held in milliseconds: startTime is the
     * length of the span that fills the whole width, offsetTime is where that span begins, and
     * endTime is the range end, or zero or less when none is set.
     */
    class PlaybackCursor {
        private ViewOverlay overlay;
        private Drawable cursorDrawable;
        private int xPosition;
        private int startTime, offsetTime, endTime;
        private int refreshMs = 100;
        private PlayerControl player;
        @SuppressLint("HandlerLeak")
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {
                    case 0:
                        handler.sendEmptyMessage(2);
                        break;
                    case 1:
                        handler.removeMessages(2);
                        break;
                    case 2:
                        if (player != null)
                            moveTo(player.getPosition());
                        handler.sendEmptyMessageDelayed(2, refreshMs);
                        break;
                }
            }
        };

        PlaybackCursor(double startTime, double offsetTime, double endTime, PlayerControl player) {
            this.player = player;
            attach();

            // Uses the span in seconds, before setTimes converts it, to get milliseconds per
            // pixel. The interval never drops below 100 ms: a 60 s span over 600 px gives 100, and
            // a 120 s span gives 200.
            int d = (int) (1000 * startTime / width);

            if (d > refreshMs)
                refreshMs = d;

            setTimes(startTime, offsetTime, endTime);
        }

        /**
         * Returns a target time in milliseconds. With no selection it returns endTime going
         * forward, or 36,000,000 when no end is set, and offsetTime going back. While dragging,
         * the direction is ignored and the time under the white pointer is returned.
         */
        int skipTarget(boolean forwardDirection) {
            int etime = offsetTime;
            float w = 0;
            Rect bounds;

            if (!dragging) {
                etime = endTime > 0 ? endTime : 3600 * 10000;

                if (!forwardDirection)
                    etime = offsetTime;
            } else {
                bounds = whitePointer.getBounds();
                float x = bounds.left;
                etime = startTime;
                w = startTime;

                // The span is endTime minus offsetTime when a range end exists, else startTime,
                // and the cap follows the same choice. With offset 10000, end 70000, width 600 and
                // the pointer at x 300, the result is 10000 + 100 * 300 = 40000.
                if (endTime > 0) {
                    w = endTime - offsetTime;
                    etime = endTime;
                }

                // Time under the white pointer, capped at the end of the range
                int t = (int) (offsetTime + w / width * x + 0.5f);

                if (t <= etime)
                    etime = t;
            }

            return etime;
        }

        /**
         * Starts the cursor at x 0 on the view overlay, as tall as the current view height.
         */
        void attach() {
            overlay = getOverlay();
            xPosition = 0;
            cursorDrawable = yellowPointer;
            cursorDrawable.setBounds(xPosition, 0, xPosition + 2, height);
            overlay.add(cursorDrawable);
        }

        /**
         * The arguments are seconds; each is truncated to whole milliseconds.
         */
        void setTimes(double start, double offset, double end) {
            startTime = (int) (start * 1000);
            offsetTime = (int) (offset * 1000);
            endTime = (int) (end * 1000);
        }

        /**
         * Does nothing until attach has run and a positive span is set, since startTime is the
         * divisor below.
         */
        void moveTo(int time) {
            if (overlay == null || startTime <= 0)
                return;

            // Maps the time elapsed since offsetTime linearly onto the width and rounds to the
            // nearest pixel; the long cast keeps the product from overflowing int. With offset 0,
            // span 60000 and width 600, time 30000 gives x 300. A negative time puts the cursor at
            // the right edge.
            xPosition = time >= 0 ? (int) (((long) time - offsetTime) * width / startTime + 0.5) : width;

            // Clamped to 0..width-2 so the 2 px line stays inside the view.
            if (xPosition < 0)
                xPosition = 0;

            if (xPosition > width - 2)
                xPosition = width - 2;

            // The drawable is removed and added again around the bounds change; a failed removal
            // is only logged.
            try {
                overlay.remove(cursorDrawable);
            } catch (Exception e) {
                Log.e("Drawer", e.toString());
            }

            cursorDrawable.setBounds(xPosition, 0, xPosition + 2, height);
            overlay.add(cursorDrawable);

            // Once a range end is set and playback has run a full span past offsetTime, the player
            // is sent back to offsetTime.
            if (endTime > 0 && time - offsetTime >= startTime)
                player.seekTo(offsetTime);
        }

        /**
         * Clears every drawable on the overlay, pointer and selector included, and nulls the
         * reference so later moveTo calls return early.
         */
        void detach() {
            if (overlay != null) {
                overlay.remove(cursorDrawable);
                overlay.clear();
                overlay = null;
            }
        }

        /**
         * Stops the refresh loop and removes the cursor when the object is finalized.
         */
        @Override
        public void finalize() {
            if (handler != null)
                handler.removeCallbacksAndMessages(null);
            detach();
        }
    }

    /**
     * Guards bitmaps, samples, filledCount and sampleCount across appendSamples, clear, clearAll,
     * onDraw and the palette switch.
     */
    private final Object lock = new Object();

    public Drawer(Context context) {
        super(context);
        init(context, null, 0);
    }

    public Drawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public Drawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context ctx, AttributeSet attrs, int defStyle) {
        // The styled attributes are read and recycled without any value being taken from them.
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Viewer, defStyle, 0);
        a.recycle();
        context = ctx;
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        // Room for 5 columns of 2049 bins, the largest chunk either render path builds.
        pixels = new int[2049 * 5];
        // This is the same palette object Viewer holds, so nextPalette changes it for both. That
        // is why a double tap also invalidates the viewer.
        colorMapper = Viewer.palette;

        whitePointer = getResources().getDrawable(R.drawable.v_pointer_white);
        yellowPointer = getResources().getDrawable(R.drawable.v_pointer_yellow);
        selector = getResources().getDrawable(R.drawable.selector_6);

        final GestureDetector detector = new GestureDetector(ctx, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent event) {
                // Cycles the palette and rebuilds every bitmap from samples under lock; nothing
                // happens until setViewer has been called.
                if (viewer != null && colorMapper != null) {
                    colorMapper.nextPalette();
                    viewer.postInvalidate();
                    synchronized (lock) {
                        renderBitmaps();
                    }
                }

                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent event) {
                return true;
            }

            // GestureDetector delivers the later scroll, fling and long-press events only when
            // onDown returns true.
            @Override
            public boolean onDown(MotionEvent event) {
                return true;
            }

            @Override
            public boolean onFling(final MotionEvent event1, final MotionEvent event2, float velocityX, float velocityY) {
                // A fast vertical swipe sets MainActivity.inPopup and clicks the attached button
                // 100 ms later, if the button is clickable.
                if (isSwipe(event1, event2, velocityX, velocityY) && button != null && button.isClickable()) {
                    MainActivity.inPopup = true;
                    Runnable r = new Runnable() {
                        public void run() {
                            button.performClick();
                        }
                    };

                    new Handler().postDelayed(r, 100);
                }

                return true;
            }

            @Override
            public void onLongPress(MotionEvent event) {
                super.onLongPress(event);

                // A selection can start only when MainActivity reports FINISHED, at least one
                // bitmap slot exists and no selection is active.
                if (MainActivity.state != MainActivity.State.FINISHED || dragging || bitmaps == null || bitmaps.length <= 0)
                    return;

                overlay = getOverlay();
                int x = (int) event.getX();

                // Both drawables start 2 px wide at the touch x; the selector is drawn
                // translucent, at alpha 100 of 255.
                whitePointer.setBounds(x, 0, x + 2, height);
                selector.setBounds(x, 0, x + 2, height);
                selector.setAlpha(100);
                overlay.add(selector);
                overlay.add(whitePointer);

                dragging = true;
                ((MainActivity) context).hasSelection = true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // GestureDetector reports distanceX as previous minus current x, so a positive
                // value means the finger moved left. Steps with 10 px or more of vertical change
                // are ignored. A drag that began in the top half moves the whole selector; one
                // that began in the bottom half moves only its right edge.
                if (!((MainActivity) context).hasSelection) return true;
                Rect bounds = selector.getBounds();
                int d = (int) Math.abs(distanceX);

                if (distanceX > 0 && Math.abs(distanceY) < 10) {
                    if ((int) e1.getY() < height / 2)
                        shiftSelectorLeft(bounds, d);
                    else
                        shrinkSelector(bounds, d);
                } else if (distanceX < 0 && Math.abs(distanceY) < 10) {
                    if ((int) e1.getY() < height / 2)
                        shiftSelectorRight(bounds, d);
                    else
                        extendSelector(bounds, d);
                }

                return true;
            }
        });

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });
    }

    /**
     * Moves the right edge left by d, never past the left edge, so the width can reach zero; the
     * pointer stays where it is.
     */
    private void shrinkSelector(Rect bounds, int d) {
        int right = bounds.right - d;

        if (right < bounds.left)
            right = bounds.left;

        repositionDrawable(selector, bounds.left, right);
    }

    /**
     * Moves the right edge right by d, up to the view width; the left edge and the pointer stay
     * put.
     */
    private void extendSelector(Rect bounds, int d) {
        int right = bounds.right + d;

        if (right > width)
            right = width;

        repositionDrawable(selector, bounds.left, right);
    }

    /**
     * Moves the selector right by d, keeps its width, stops the right edge at the view width and
     * puts the white pointer on the new left edge. With 400..500 in a 600 px view and d 150, the
     * right edge caps at 600 and the left edge becomes 500.
     */
    private void shiftSelectorRight(Rect bounds, int d) {
        int ww = bounds.right - bounds.left;
        int right = bounds.right + d;
        int left;

        if (right > width)
            right = width;

        left = right - ww;
        repositionDrawable(selector, left, right);

        // left can equal width only when the selector has zero width; the pointer is then pulled 2
        // px in so it stays inside the view.
        if (left == width)
            left -= 2;

        repositionDrawable(whitePointer, left, left + 2);
    }

    /**
     * Mirror of shiftSelectorRight: it stops at x 0, keeps the width and puts the pointer on the
     * left edge.
     */
    private void shiftSelectorLeft(Rect bounds, int d) {
        int left = bounds.left - d;

        if (left < 0)
            left = 0;

        int right = left + (bounds.right - bounds.left);

        repositionDrawable(selector, left, right);
        repositionDrawable(whitePointer, left, left + 2);
    }

    /**
     * Before the first long press there is no overlay, so nothing moves; the drawable is re-added
     * after its bounds change.
     */
    private void repositionDrawable(Drawable drawable, int left, int right) {
        if (overlay == null)
            return;

        overlay.remove(drawable);
        drawable.setBounds(left, 0, right, height);
        overlay.add(drawable);
    }

    int getViewHeight() {
        return height;
    }

    void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    void setButton(Button button) {
        this.button = button;
    }

    void setViewer(Viewer viewer) {
        this.viewer = viewer;
    }

    /**
     * Takes the pointer and selector off the overlay, ends dragging and collapses the selector to
     * zero width. Given a decoder, it sets its range fields back to zero, so applySelection again
     * measures against durationSeconds.
     */
    void resetSelection(AudioDecoder selection) {
        if (overlay != null) {
            overlay.remove(whitePointer);
            overlay.remove(selector);
        }

        dragging = false;
        selector.setBounds(0, 0, 0, height);

        if (selection != null) {
            selection.gapSeconds = 0;
            selection.seekPosition = 0;
            selection.elapsedSeconds = 0;
        }
    }

    /**
     * newSamples must hold whole columns of 2049 bins, with column j starting at j * 2049, and at
     * most 5 of them so that pixels can hold the result.
     */
    void appendSamples(float[] newSamples) {
        synchronized (lock) {
            // The first chunk sizes the storage from the current width: one slot per 5 px plus
            // one, so 217 slots for a 1080 px view, with 5 full columns of samples per slot.
            if (bitmaps == null) {
                bitmaps = new Bitmap[(width / 5) + 1];
                samples = new float[5 * 2049 * bitmaps.length];
                Arrays.fill(bitmaps, null);
                Arrays.fill(samples, 0);
            }

            int i, ii, j, w = newSamples.length / 2049;

            // Each column holds 2049 bins; the last bin goes to the top row
            for (i = 0; i < 2049; i++) {
                // pixels is row-major with w entries per row. With w 5, bin 2048 of column 3 goes
                // to pixels[3] and bin 0 of that column to pixels[2048 * 5 + 3].
                ii = 2049 - i - 1;

                for (j = 0; j < w; j++)
                    pixels[i * w + j] = colorMapper.getColor(newSamples[j * 2049 + ii]);
            }

            Bitmap bitmap = Bitmap.createBitmap(pixels, w, 2049, Bitmap.Config.RGB_565);
            // The 2049-row bitmap is squeezed to the view height without filtering and keeps its
            // w-pixel width.
            bitmap = Bitmap.createScaledBitmap(bitmap, w, height, false);

            // Once every slot is filled, later chunks are neither drawn nor kept in samples.
            if (filledCount < bitmaps.length) {
                bitmaps[filledCount] = bitmap;
                postInvalidate();
                System.arraycopy(newSamples, 0, samples, sampleCount, newSamples.length);
                filledCount++;
                sampleCount += newSamples.length;
            }
        }
    }

    /**
     * A swipe needs more than 800 px/s of vertical speed and vertical travel, up or down, above a
     * fifth of the height; in a 500 px view that means more than 100 px.
     */
    boolean isSwipe(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        float drop = event2.getY() - event1.getY();

        return Math.abs(velocityY) > 800 && Math.abs(drop) / height > 0.2f;
    }

    int getViewWidth() {
        return width;
    }

    /**
     * Converts selector pixels to seconds inside the current range, which is elapsedSeconds once a
     * range is set and durationSeconds before that. Returns false when not selecting or when under
     * one second is covered. A selector 2 px wide or less is accepted with no change.
     */
    boolean applySelection(AudioDecoder selection) {
        if (!((MainActivity) context).hasSelection) return false;
        Rect bounds = selector.getBounds();
        int dif = bounds.right - bounds.left - 2;

        if (dif <= 0)
            return true;

        double total = selection.durationSeconds;

        if (selection.elapsedSeconds > 0)
            total = selection.elapsedSeconds;

        // The start is truncated to whole seconds after scaling pixels by total / width.
        double d1 = bounds.left * total;
        double t1 = (int) (d1 / width);
        // Start rounds down and end rounds up. Total 1000, width 500, left 100 and right 200 give
        // seconds 200 to 401.
        double d2 = Math.round(bounds.right * total / width + 0.5);
        double t2 = d2 > total ? total : d2;
        double rangeSeconds = t2 - t1;

        if (rangeSeconds < 1)
            return false;

        // seekPosition accumulates, so a selection inside an already narrowed range is measured
        // from that range's start. With seekPosition 50 and the example above, it becomes 250,
        // gapSeconds becomes 451 and elapsedSeconds 201.
        selection.seekPosition += t1;
        selection.gapSeconds = selection.seekPosition + rangeSeconds;
        selection.elapsedSeconds = rangeSeconds;
        // Dismisses the on-screen selector without touching the decoder fields just set.
        resetSelection(null);

        return true;
    }

    boolean isDragging() {
        return dragging;
    }

    boolean hasSamples() {
        return samples != null;
    }

    /**
     * Drops all bitmaps and samples so the next appendSamples starts a fresh layout from x 0; the
     * view is repainted black.
     */
    void clear() {
        synchronized (lock) {
            bitmaps = null;
            filledCount = 0;
            sampleCount = 0;
            samples = null;
            postInvalidate();
        }
    }

    /**
     * The synchronized blocks nest on the same lock, which Java allows. renderBitmaps returns at
     * once because samples and sampleCount were just cleared, which leaves a black view.
     */
    void clearAll() {
        synchronized (lock) {
            samples = null;
            clear();
            renderBitmaps();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        synchronized (lock) {
            if (bitmaps == null) {
                canvas.drawColor(0xFF000000);
            } else {
                int displace;

                // Bitmap i is drawn at x = 5 * i, and drawing stops at the first empty slot.
                for (int i = 0; i < bitmaps.length; i++) {
                    if (bitmaps[i] == null)
                        break;

                    displace = i * 5;
                    canvas.drawBitmap(bitmaps[i], displace, 0, paint);
                }
            }
        }
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        setSize(w, h);
    }

    /**
     * Both callers hold lock. It rebuilds every bitmap from samples with the current palette, in
     * chunks of 5 columns and a shorter last one, so 12 stored columns give chunks of 5, 5 and 2.
     * The slot count follows the current width.
     */
    private void renderBitmaps() {
        if (sampleCount == 0 || samples == null)
            return;

        bitmaps = new Bitmap[(width / 5) + 1];
        Arrays.fill(bitmaps, null);
        filledCount = 0;

        int i, ii, k, j, w = 0, from = 0, portion = 2049 * 5;
        float[] part = new float[portion];

        try {
            while (from < sampleCount) {
                if (sampleCount - from < part.length)
                    part = new float[sampleCount - from];

                System.arraycopy(samples, from, part, 0, part.length);
                w = part.length / 2049;

                for (i = 0; i < 2049; i++) {
                    ii = (2049 - i) - 1;
                    int jj = i * w;

                    for (j = 0; j < w; j++) {
                        k = (j * 2049) + ii;
                        pixels[jj + j] = colorMapper.getColor(part[k]);
                    }
                }

                Bitmap bitmap = Bitmap.createBitmap(pixels, w, 2049, Bitmap.Config.RGB_565);
                bitmap = Bitmap.createScaledBitmap(bitmap, w, height, false);
                bitmaps[filledCount] = bitmap;
                filledCount++;
                from += part.length;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            return;
        }

        postInvalidate();
    }
}
