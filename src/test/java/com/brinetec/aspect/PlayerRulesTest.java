/*
 * Checks, under Robolectric, that the player holder reports its state changes to a listener and
 * turns down sources it cannot play, and that the drawer's playback cursor maps times to pixel
 * positions, seeks back at the end of its range and picks skip targets. A listener turns each
 * callback into a character in one shared builder, so a whole run can be checked as one string,
 * and a subclassed holder logs seek positions the same way. Both tests rely on Host for start,
 * launcher, run, wav and longPress.
 */
package com.brinetec.aspect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

/** The rules that playback and its cursor rest on. */
public class PlayerRulesTest extends Host {
    private final StringBuilder codes = new StringBuilder();
    private final PlaybackListener listener = new PlaybackListener() {
        @Override
        void onStopped() {
            codes.append('s');
        }

        @Override
        void onStateChanged(int state) {
            codes.append(state);
        }
    };

    @Test
    public void holderReportsItsStatesAndRefusesSourcesItCannotPlay() throws Exception {
        PlayerHolder holder = new PlayerHolder(RuntimeEnvironment.getApplication());
        holder.setListener(listener);
        holder.start();
        holder.pause();
        holder.seekTo(10);
        holder.reset();
        holder.release();
        assertEquals(0, holder.getPosition());
        // With no data source set, every call above is ignored: no state reaches the listener and
        // the position stays 0.
        assertEquals("", codes.toString());

        Uri unknown = Uri.fromFile(new File("/none.wav"));
        Uri known = Uri.fromFile(wav(new File(RuntimeEnvironment.getApplication().getCacheDir(), "copy.wav"), 1, 1000));
        assertFalse(holder.setDataSource("", unknown));
        holder.release();
        assertTrue(holder.setDataSource("", known));
        shadowOf(holder.player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // From here the shadow throws on calls made in a wrong state, so setting a source on a
        // player that already holds one is expected to fail.
        assertFalse(holder.setDataSource("", known));
        holder.start();
        holder.pause();
        holder.start();
        // Idling the main looper for 1100 ms runs every task due in that time before the reset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        holder.reset();
        // The listener writes each state number and an s for the stop, in the order they arrive.
        assertEquals("0103s2", codes.toString());
    }

    @Test
    public void cursorMapsTimeToTheDrawerAndSkipsToTheRangeEnds() {
        MainActivity a = start(launcher()).get();
        run(a, 100);
        Drawer drawer = a.findViewById(R.id.mainDrawer);
        drawer.setSize(600, 100);
        StringBuilder seeks = new StringBuilder();
        PlayerHolder player = new PlayerHolder(a) {
            @Override
            public void seekTo(int position) {
                seeks.append(position).append(' ');
            }
        };
        Drawer.PlaybackCursor cursor = drawer.new PlaybackCursor(60, 10, 0, player);
        Drawable yellow = ReflectionHelpers.getField(cursor, "cursorDrawable");
        // Each entry pairs a time with the expected left edge of the cursor drawable in the
        // 600-pixel drawer; times beyond either end stop at 0 or 598.
        String[] expected = {"40000 300", "5000 0", "80000 598", "-1 598"};
        for (String e : expected) {
            cursor.moveTo(Integer.parseInt(e.split(" ")[0]));
            assertEquals(e, e.split(" ")[0] + " " + yellow.getBounds().left);
        }
        assertEquals(36000000, cursor.skipTarget(true));
        assertEquals(10000, cursor.skipTarget(false));
        assertEquals("", seeks.toString());

        cursor.setTimes(2, 10, 12);
        cursor.moveTo(11000);
        assertEquals(300, yellow.getBounds().left);
        cursor.moveTo(12000);
        // Reaching 12000, the end of the 10000 to 12000 range, makes the cursor seek once to the
        // range start.
        assertEquals("10000 ", seeks.toString());
        assertEquals(12000, cursor.skipTarget(true));

        a.hasSelection = true;
        MainActivity.state = MainActivity.State.FINISHED;
        drawer.appendSamples(new float[2049 * 5]);
        longPress(drawer, 150, 50);
        // A long press at x 150, a quarter of the 600-pixel width, sets both skip targets to
        // 10500, a quarter of the way from 10000 to 12000.
        assertEquals(10500, cursor.skipTarget(true));
        assertEquals(10500, cursor.skipTarget(false));
    }
}
