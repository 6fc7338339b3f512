/*
 * Drives MainActivity through Host's helpers to check four frame jobs: the channel popup at the
 * viewer's right edge, the palette cycle on a double tap and how it survives a restart, range
 * selection with nesting and backing out, and full-screen processing after a vertical swipe. Each
 * test writes its own WAV into the cache directory and starts the app with it. Touches go through
 * the window, and results come back as drawn pixels, drawn texts, toasts and the static
 * MainActivity.state, which runUntil polls.
 */
package com.brinetec.aspect;

import static com.brinetec.aspect.CoreJobsTest.assertToneRow;
import static com.brinetec.aspect.CoreJobsTest.toneRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.widget.PopupMenu;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.util.List;

/** Channel menu, palettes, range selection and full-screen processing, through MainActivity. */
public class FrameJobsTest extends Host {
    /**
     * The test application's cache directory, where every WAV written here goes.
     */
    private final File dir = RuntimeEnvironment.getApplication().getCacheDir();

    @Test
    public void channelMenuPicksTheChannelToProcess() throws Exception {
        // Ten seconds in two channels: channel 1 carries 1000 Hz and channel 2 carries 5000 Hz,
        // because wav writes one sine per channel in the order of its frequencies.
        File file = wav(new File(dir, "stereo.wav"), 10, 1000, 5000);
        MainActivity a = sent(file).get();
        View viewer = a.findViewById(R.id.mainViewer);
        // A long press in the middle of the viewer's top opens no popup; the press at the right
        // edge below does.
        longPress(viewer, viewer.getWidth() / 2f, 10);
        assertNull(ShadowPopupMenu.getLatestPopupMenu());

        longPress(viewer, viewer.getWidth() - 5, 10);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // One item per channel of the stereo file.
        assertEquals(2, menu.getMenu().size());
        assertEquals("1", menu.getMenu().getItem(0).getTitle().toString().trim());
        // The click is sent to the menu's own listener, just as a tap on the second item would be.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(1));
        assertTrue(texts(viewer).contains("2 of 2"));
        a.findViewById(R.id.btn_man).performClick();
        longPress(viewer, viewer.getWidth() - 5, 10);
        // While the job runs, a long press opens no new popup, so the latest one is still the menu
        // from before.
        assertEquals(menu, ShadowPopupMenu.getLatestPopupMenu());
        runUntil(a, MainActivity.State.FINISHED);
        // A tone row at 5000 Hz shows that channel 2 was the one processed.
        assertToneRow(a, 5000);

        longPress(viewer, viewer.getWidth() - 5, 10);
        menu = ShadowPopupMenu.getLatestPopupMenu();
        // Picking the channel that is already chosen keeps the result and the copy on disk.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(1));
        assertToneRow(a, 5000);
        assertTrue(new File(a.getFilesDir(), "shadowCopy.wav").exists());
        // Switching to channel 1 deletes shadowCopy.wav and leaves no 5000 Hz columns, without
        // processing again.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        assertTrue(texts(viewer).contains("1 of 2"));
        assertFalse(new File(a.getFilesDir(), "shadowCopy.wav").exists());
        assertEquals(0, CoreJobsTest.toneColumns(a, 5000));
    }

    @Test
    public void doubleTapTurnsToTheNextPaletteWhichIsKept() throws Exception {
        // Three seconds of 1000 Hz in one channel, already processed, so a tone line is drawn.
        ActivityController<MainActivity> controller = processed(wav(new File(dir, "palette.wav"), 3, 1000));
        MainActivity a = controller.get();
        View drawer = a.findViewById(R.id.mainDrawer);
        // The starting colours under PALETTE_SOX, which freshProcess set.
        int line = tonePixel(a, drawer), strip = stripColor(a);
        doubleTap(drawer, 10, 10);
        assertNotEquals(line, tonePixel(a, drawer));
        assertNotEquals(strip, stripColor(a));
        doubleTap(drawer, 10, 10);
        // After the second tap both colours are bright greys: red is above 100, and red, green and
        // blue lie within 8 of each other.
        for (int c : new int[]{tonePixel(a, drawer), stripColor(a)}) {
            assertTrue(Color.red(c) > 100);
            assertTrue(Math.abs(Color.red(c) - Color.green(c)) < 8 && Math.abs(Color.green(c) - Color.blue(c)) < 8);
        }
        doubleTap(drawer, 10, 10);
        // After the third tap the tone line has its starting colour again.
        assertEquals(line, tonePixel(a, drawer));
        doubleTap(drawer, 10, 10);
        doubleTap(drawer, 10, 10);
        // The strip colour after five taps, which a restart must bring back.
        int mono = stripColor(a);
        controller.pause().stop().destroy();

        // freshProcess puts paletteType back to PALETTE_SOX, so a matching colour after a launcher
        // start can only come from saved settings.
        freshProcess();
        MainActivity next = start(launcher()).get();
        assertEquals(mono, stripColor(next));
    }

    /** The brightest colour near the tone's row, in the drawer's middle column. */
    private static int tonePixel(MainActivity a, View drawer) {
        // A pixel replaces best only if it is strictly brighter, so on a tie the upper row is
        // kept.
        int best = 0;
        // Seven rows, from three above the expected row to three below, allow for a line drawn a
        // few pixels off.
        for (int y = -3; y <= 3; y++) {
            int c = pixel(a, drawer, drawer.getWidth() / 2, toneRow(drawer, 1000) + y);
            if (CoreJobsTest.brightness(c) > CoreJobsTest.brightness(best))
                best = c;
        }
        return best;
    }

    /** The colour of the frame's dB strip, a third of the way down. */
    static int stripColor(MainActivity a) {
        View viewer = a.findViewById(R.id.mainViewer);
        TrackInfoPainter frame = ((Viewer) viewer).getFrame();
        // The sample point is 12 pixels right of the frame's bounds, in the viewer's own pixels.
        return pixel(a, viewer, frame.getBounds().right + 12, frame.getBounds().top + frame.getBounds().height() / 3);
    }

    @Test
    public void rangeSelectionProcessesOnlyTheRangeAndNests() throws Exception {
        // One WAV of 10.5 s: 8 s at 1000 Hz, then 2.5 s at 5000 Hz.
        File file = join(new File(dir, "range.wav"), wav(new File(dir, "low.wav"), 8, 1000),
                wav(new File(dir, "high.wav"), 2.5, 5000));
        MainActivity a = processed(file).get();
        View drawer = a.findViewById(R.id.mainDrawer), viewer = a.findViewById(R.id.mainViewer);
        int w = drawer.getWidth(), h = drawer.getHeight();

        // A long press near the right edge starts a selection, and the drag past the edge
        // stretches it to the end: only a few pixels' worth of sound.
        longPress(drawer, w - 5, h / 2f);
        drag(drawer, w - 5, h * 0.8f, w + 20, h * 0.8f);
        a.findViewById(R.id.btn_man).performClick();
        // It is the second toast shown in this test.
        assertEquals("The selection is too short: select at least one second", toasts().get(1));
        // Nothing was processed, so the state stays FINISHED.
        assertEquals(MainActivity.State.FINISHED, MainActivity.state);

        a.onBackPressed();
        // The selection starts at 78% of the width: 0.78 × 10.5 s ≈ 8.2 s, running to the end,
        // mostly the 5000 Hz part.
        longPress(drawer, w * 0.78f, h / 2f);
        drag(drawer, w * 0.78f, h * 0.8f, w + 20, h * 0.8f);
        a.findViewById(R.id.btn_man).performClick();
        runUntil(a, MainActivity.State.FINISHED);
        List<String> texts = texts(viewer);
        assertTrue(texts.toString(), texts.contains("0:08") && texts.contains("0:11"));
        assertToneRow(a, 5000);

        // This selection nests inside the narrowed view: halfway between 8.2 s and 10.5 s is about
        // 9.3 s, which the viewer labels 0:09.
        longPress(drawer, w / 2f, h / 2f);
        drag(drawer, w / 2f, h * 0.8f, w + 20, h * 0.8f);
        a.findViewById(R.id.btn_man).performClick();
        runUntil(a, MainActivity.State.FINISHED);
        texts = texts(viewer);
        assertTrue(texts.toString(), texts.contains("0:09") && texts.contains("0:11"));

        // Back leaves the range, and the app processes the whole file again after a short run; the
        // 1000 Hz row is then the one found.
        a.onBackPressed();
        run(a, 300);
        runUntil(a, MainActivity.State.FINISHED);
        texts = texts(viewer);
        assertTrue(texts.toString(), texts.contains("0:00") && texts.contains("0:11"));
        assertToneRow(a, 1000);
    }

    @Test
    public void verticalSwipeProcessesInFullScreen() throws Exception {
        MainActivity a = sent(wav(new File(dir, "swipe.wav"), 3, 1000)).get();
        View drawer = a.findViewById(R.id.mainDrawer);
        View parent = (View) drawer.getParent();
        int w = drawer.getWidth(), h = drawer.getHeight();
        // A top-to-bottom drag from 20% to 80% of the drawer's height.
        drag(drawer, w / 2f, h * 0.2f, w / 2f, h * 0.8f);
        run(a, 200);
        // The drawer now sits in a shown popup window, as wide as the display.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        assertNotEquals(parent, drawer.getParent());
        assertEquals(RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels,
                ((Drawer) drawer).getViewWidth());
        runUntil(a, MainActivity.State.FINISHED);
        // No toasts, and exactly one tone played for the finished job.
        assertTrue(toasts().isEmpty());
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());

        // Back closes the popup and puts the drawer back into its old parent; after 100 ms it has
        // its old size again.
        a.onBackPressed();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        assertEquals(parent, drawer.getParent());
        run(a, 100);
        assertEquals(w, drawer.getWidth());
        assertEquals(h, drawer.getHeight());
    }
}
