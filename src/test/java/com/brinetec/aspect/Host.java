/*
 * Base class for the Robolectric tests. Before each test it resets MainActivity's statics, starts
 * the activity with launcher or view intents, and then moves time forward. run sleeps real time so
 * the app's threads can work, then advances the main looper by the same 50 ms and draws the decor
 * view, so posted work, frames and animations move together; runUntil repeats this until the
 * static MainActivity.state matches. Touch helpers build MotionEvents in window coordinates and
 * send them through the root view. Readers give back drawn pixels, drawn texts, started activities
 * and toasts, and wav and join write the WAV files the tests use.
 */
package com.brinetec.aspect;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Does the host's part for the start and the tests: a fresh process, the permission dialog, the clock, drawing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class Host {
    /**
     * The app's statics as a new process starts them; frames follow the clock, as on a phone; the
     * player learns each source's length from the file, as a phone's player does.
     */
    @Before
    public void freshProcess() {
        ShadowChoreographer.setPaused(true);
        // Tests in one JVM share these statics, so each must start from the values a new process
        // has, or a setting from an earlier test would carry into the next.
        ShadowMediaPlayer.setMediaInfoProvider(Host::lengthOf);
        MainActivity.state = MainActivity.State.INITIALIZING;
        MainActivity.permissionRequested = MainActivity.inPopup = MainActivity.shadowExists = false;
        MainActivity.showNews = MainActivity.toolbarAtBottom = MainActivity.toolbarMoved = false;
        MainActivity.saveDecoded = MainActivity.showTime = true;
        MainActivity.paletteType = ColorPalette.PaletteType.PALETTE_SOX;
    }

    /** A WAV's length, its data chunk's size over its byte rate, read from the file now; null if it can't be read. */
    static ShadowMediaPlayer.MediaInfo lengthOf(DataSource source) {
        // The DataSource keeps its source in a private field; the path is taken from it parsed as
        // a URI, which suits the file URIs these tests hand over.
        String path = Uri.parse(ReflectionHelpers.getField(source, "dataSource")).getPath();
        try {
            byte[] bytes = java.nio.file.Files.readAllBytes(new File(path).toPath());
            ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            // Only a RIFF file with a WAVE form is measured; anything else gives null.
            if (!new String(bytes, 0, 4).equals("RIFF") || !new String(bytes, 8, 4).equals("WAVE")) return null;
            int byteRate = 0;
            // Chunks begin at offset 12. Each step skips the 8-byte chunk header, the body, and
            // one pad byte when the size is odd. The check at >= 12 ends the walk if a huge size
            // wraps the int offset negative.
            for (int at = 12, size; at >= 12 && at + 8 <= bytes.length; at += 8 + size + (size & 1)) {
                String id = new String(bytes, at, 4);
                size = b.getInt(at + 4);
                // The byte rate sits 8 bytes into the fmt body, at offset 16 from the chunk's
                // start.
                if (id.equals("fmt ")) byteRate = b.getInt(at + 16);
                // A data chunk found before any fmt chunk is passed over, because byteRate is
                // still 0. The length in ms is size × 1000 / byteRate in long: a 4 s mono file
                // from wav has 352800 bytes at 88200 per second, giving 4000.
                if (id.equals("data") && byteRate > 0)
                    return new ShadowMediaPlayer.MediaInfo((int) (size * 1000L / byteRate), 0);
            }
        } catch (IOException | RuntimeException e) {
            // An unreadable source stays unknown to the player.
        }
        // Also reached when the chunks run out with no data chunk after a fmt chunk.
        return null;
    }

    /**
     * The intent a home-screen tap sends.
     */
    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    /**
     * The intent another app sends to open a file with this one.
     */
    static Intent view(File file, String mimeType) {
        return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), mimeType)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    /** Starts MainActivity with the intent, then passes the storage-permission dialog's pause and resume. */
    static ActivityController<MainActivity> start(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent)
                .setup().pause().resume();
        // 50 ms is one step of run: a frame is drawn and posted work that is due runs.
        run(controller.get(), 50);
        return controller;
    }

    /** Installs a file picker, as the phone has one. */
    static void installPicker() throws IntentFilter.MalformedMimeTypeException {
        // A made-up component; only its filter matters, so that a GET_CONTENT request for audio
        // resolves.
        ComponentName picker = new ComponentName("com.example.files", "com.example.files.Pick");
        IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("audio/*");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The component must be registered before a filter can be attached to it.
        packages.addActivityIfNotPresent(picker);
        packages.addIntentFilterForActivity(picker, filter);
    }

    /** Taps Open and picks the file. */
    static void pick(MainActivity a, File file) {
        // Open must have started an activity for result; its intent is answered with RESULT_OK and
        // the file's URI, as a picker would.
        a.findViewById(R.id.btn_folder).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
    }

    /** Starts the app with another app's view of the WAV file, which it loads 300 ms after its resume. */
    static ActivityController<MainActivity> sent(File file) {
        ActivityController<MainActivity> controller = start(view(file, "audio/x-wav"));
        // 400 ms, in eight steps of 50, passes the 300 ms load delay.
        run(controller.get(), 400);
        return controller;
    }

    /** Starts the app with another app's view of the WAV file and processes it. */
    static ActivityController<MainActivity> processed(File file) {
        ActivityController<MainActivity> controller = sent(file);
        // Tapping btn_man starts the job that the next line waits for.
        controller.get().findViewById(R.id.btn_man).performClick();
        runUntil(controller.get(), MainActivity.State.FINISHED);
        return controller;
    }

    /** Lets the app's threads and the main looper run for ms, drawing the window every frame. */
    static void run(Activity activity, long ms) {
        // The loop runs in 50 ms steps, rounded up: asking for 120 ms runs three steps, at t = 0,
        // 50 and 100, so 150 ms pass.
        for (long t = 0; t < ms; t += 50) {
            try {
                // The real sleep gives background threads wall time. The looper's clock is
                // separate and moves only through idleFor.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // Advances the main looper's clock by 50 ms and runs every task due by then, including
            // the choreographer's frames, which are held while it is paused.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            draw(activity);
        }
    }

    /** Runs until the app reaches the state, failing after a while. */
    static void runUntil(Activity activity, MainActivity.State state) {
        // At most 200 rounds of 50 ms, about 10 s on the clock; the loop stops early once the
        // state matches.
        for (int i = 0; i < 200 && MainActivity.state != state; i++)
            run(activity, 50);
        assertTrue("state " + MainActivity.state + ", waited for " + state, MainActivity.state == state);
    }

    static Bitmap draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // A phone's frame carries its own time, which runs the views' animations.
        ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
        // A new full-window bitmap on every call; the root must already be laid out with a
        // non-zero size, or createBitmap throws.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The view's part of the window, as drawn now. */
    static Bitmap drawn(Activity activity, View view) {
        int[] at = new int[2];
        // The view's top-left corner in the window, so the crop below is just the view's rectangle
        // out of the full drawing.
        view.getLocationInWindow(at);
        return Bitmap.createBitmap(draw(activity), at[0], at[1], view.getWidth(), view.getHeight());
    }

    /** The colour drawn at (x, y) of the view, in the window. */
    static int pixel(Activity activity, View view, int x, int y) {
        // x and y are in the view's own pixels, because the crop starts at the view's corner.
        return drawn(activity, view).getPixel(x, y);
    }

    /** The texts that the view draws. */
    static List<String> texts(View view) {
        // The view draws onto a recording canvas, not through the window, so nothing else on
        // screen is included.
        return texts(view.getWidth(), view.getHeight(), view::draw);
    }

    /** The texts that the drawing draws on a canvas of that size. */
    static List<String> texts(int width, int height, java.util.function.Consumer<Canvas> drawing) {
        List<String> texts = new ArrayList<>();
        // The centre is dropped here; only the strings are collected, in drawing order.
        texts(width, height, drawing, (text, centre) -> texts.add(text));
        return texts;
    }

    /** Hands each text that the drawing draws on a canvas of that size to the reader, with its centre's x if drawn from the left. */
    static void texts(int width, int height, java.util.function.Consumer<Canvas> drawing,
                      java.util.function.BiConsumer<String, Float> reader) {
        // An anonymous Canvas over a scratch bitmap. Only the drawText overload that takes a
        // String and two floats is overridden, so only calls through it are reported, and those
        // draw nothing.
        drawing.accept(new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                // For left-aligned text, x plus half the measured width is the centre: a text 40
                // px wide drawn at x 100 reports 120.
                reader.accept(text, x + paint.measureText(text) / 2);
            }
        });
    }

    /** A finger's touch at (x, y) of the view, sent through the window. */
    static void touch(View view, int action, float x, float y, long downTime) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Window coordinates let the root view route the event to whatever view lies under that
        // point, as a finger's touch would be routed.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, at[0] + x, at[1] + y, 0);
        view.getRootView().dispatchTouchEvent(event);
        // The event goes back to the pool once it has been dispatched.
        event.recycle();
    }

    static void longPress(View view, float x, float y) {
        // Down and up share this downTime, which makes them one gesture.
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, x, y, down);
        // 700 ms of looper time is longer than the platform's default long-press timeout, so the
        // press counts as long before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        touch(view, MotionEvent.ACTION_UP, x, y, down);
    }

    /** A finger's move from one point to another, in steps of 10 ms. */
    static void drag(View view, float x0, float y0, float x1, float y1) {
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, x0, y0, down);
        // Ten moves, 10 ms apart, each i/10 of the way: from x 100 to x 200 they land at 110, 120
        // and so on up to 200, so the last move is already at the end point.
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            touch(view, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, down);
        }
        touch(view, MotionEvent.ACTION_UP, x1, y1, down);
    }

    static void doubleTap(View view, float x, float y) {
        // Two down-up pairs. Each event has its own downTime, and 50 ms of looper time follows it,
        // keeping the gap between taps short.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            touch(view, action, x, y, SystemClock.uptimeMillis());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The activities that the app started since the last call, in turn: HelpActivity with its page, any other by its action. */
    static List<String> started() {
        List<String> started = new ArrayList<>();
        // Empties the shadow's queue of started activities, so a later call sees only starts made
        // after this one. Putting each intent at the front reverses the order in which the shadow
        // hands them out.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            started.add(0, i.getComponent() != null && i.getComponent().getClassName().equals(HelpActivity.class.getName())
                    ? "HelpActivity " + i.getStringExtra("PageType") : i.getAction());
        return started;
    }

    static List<String> toasts() {
        List<String> texts = new ArrayList<>();
        // Every toast shown since the test began, in order; the text is read from a private field
        // of the toast's shadow.
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
            texts.add(ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        return texts;
    }

    static void save(Bitmap bitmap, File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality of 100 has no effect on PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Joins the sound of WAVs of one format, in turn, into one WAV. */
    static File join(File file, File... parts) throws IOException {
        java.io.ByteArrayOutputStream sound = new java.io.ByteArrayOutputStream();
        for (File part : parts) {
            byte[] bytes = java.nio.file.Files.readAllBytes(part.toPath());
            // Each part must be a wav output: a 44-byte header followed only by sound.
            sound.write(bytes, 44, bytes.length - 44);
        }
        // The first part's header is reused, so all parts must share its format.
        byte[] header = java.nio.file.Files.readAllBytes(parts[0].toPath());
        // The RIFF size at offset 4 is 36 plus the sound, and the data size at offset 40: 8 s and
        // 2.5 s of mono give 705600 + 220500 = 926100 bytes.
        ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).putInt(4, 36 + sound.size()).putInt(40, sound.size());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header, 0, 44);
            sound.writeTo(out);
        }
        return file;
    }

    /** Writes a 16-bit PCM WAV at 44100 Hz with one sine per channel, frequencies in Hz. */
    static File wav(File file, double seconds, double... hz) throws IOException {
        // Frames are truncated to whole numbers: 2.5 s gives 110250 frames, and with two channels
        // size is frames × 4 bytes.
        int frames = (int) (seconds * 44100), channels = hz.length, size = frames * channels * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        // The 44-byte header: PCM format 1 in a 16-byte fmt chunk, a byte rate of 44100 × channels
        // × 2, a block align of channels × 2, and 16 bits per sample.
        b.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) channels).putInt(44100).putInt(44100 * channels * 2)
                .putShort((short) (channels * 2)).putShort((short) 16).put("data".getBytes()).putInt(size);
        // Samples are interleaved per frame, with channels in the order the frequencies are given.
        // An amplitude of 16000 stays below 32767, so the short cast never wraps.
        for (int i = 0; i < frames; i++)
            for (double f : hz)
                b.putShort((short) (Math.sin(2 * Math.PI * f * i / 44100) * 16000));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file;
    }
}
