package com.brinetec.aspect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

/** Does the host's part for the start and the tests: the permission dialog, the clock, drawing. */
class Host {
    /** Starts MainActivity with the intent, then passes the storage-permission dialog's pause and resume. */
    static ActivityController<MainActivity> start(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent)
                .setup().pause().resume();
        draw(controller.get());
        return controller;
    }

    /** Lets the app's threads and the main looper run for ms, drawing the window every frame. */
    static void run(Activity activity, long ms) {
        for (long t = 0; t < ms; t += 50) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            draw(activity);
        }
    }

    static Bitmap draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // A phone's frame carries its own time, which runs the views' animations.
        ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    static void save(Bitmap bitmap, File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Writes a 16-bit PCM WAV at 44100 Hz with one sine per channel, frequencies in Hz. */
    static File wav(File file, double seconds, double... hz) throws IOException {
        int frames = (int) (seconds * 44100), channels = hz.length, size = frames * channels * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) channels).putInt(44100).putInt(44100 * channels * 2)
                .putShort((short) (channels * 2)).putShort((short) 16).put("data".getBytes()).putInt(size);
        for (int i = 0; i < frames; i++)
            for (double f : hz)
                b.putShort((short) (Math.sin(2 * Math.PI * f * i / 44100) * 16000));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file;
    }
}
