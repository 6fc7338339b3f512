/*
 * Covers playback, the main menu, the help pages and saved settings from outside, using Host to
 * start, touch, run and read pixels. Playback works on shadowCopy.wav in the app's files
 * directory. The cursor is found as the first pixel of an exact yellow in row 5 of the drawer, and
 * it is checked against elapsed looper time at one drawer width per 4 s. Menu items are found by
 * id in the popup's ListView. The settings test ends each session with pause, stop and destroy and
 * calls freshProcess between sessions, so only what the app saved carries over.
 */
package com.brinetec.aspect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.List;

/** Player, menu, help pages and saved settings, through MainActivity and HelpActivity. */
public class PlayerMenuJobsTest extends Host {
    /**
     * The test WAVs live in the cache directory, apart from the files directory that holds the
     * copy.
     */
    private final File dir = RuntimeEnvironment.getApplication().getCacheDir();

    @Test
    public void playerPlaysTheCopyWithItsCursor() throws Exception {
        MainActivity a = processed(wav(new File(dir, "play.wav"), 4, 1000)).get();
        run(a, 1000);
        View play = a.findViewById(R.id.btn_play_pause), drawer = a.findViewById(R.id.mainDrawer);
        int w = drawer.getWidth();
        File copy = new File(a.getFilesDir(), "shadowCopy.wav"), aside = new File(dir, "aside.wav");
        // With the copy moved aside, play fails; the toast is the second one in this test.
        assertTrue(copy.renameTo(aside));
        play.performClick();
        assertEquals("Cannot play the decoded copy", toasts().get(1));

        assertTrue(aside.renameTo(copy));
        long started = SystemClock.uptimeMillis();
        play.performClick();
        // The pixel 9 px into the play button, halfway down, turns this colour while playing.
        assertEquals(Color.rgb(255, 200, 0), pixel(a, play, 9, play.getHeight() / 2));
        run(a, 1000);
        long played = SystemClock.uptimeMillis() - started;
        // The cursor x is elapsed time over the 4 s length times the width, within 7 px: in a
        // drawer 1000 px wide, 1000 ms puts it near 250.
        assertEquals(played * w / 4000.0, cursorX(a), 7);
        play.performClick();
        // Pausing gives the other colour and holds the cursor still for the next 500 ms.
        assertEquals(Color.rgb(60, 220, 60), pixel(a, play, 9, play.getHeight() / 2));
        int paused = cursorX(a);
        run(a, 500);
        assertEquals(paused, cursorX(a));
        started = SystemClock.uptimeMillis();
        play.performClick();
        run(a, 500);
        // Resuming goes on from the paused time, not from zero.
        assertEquals((played + SystemClock.uptimeMillis() - started) * w / 4000.0, cursorX(a), 7);
        a.findViewById(R.id.btn_skip_backward).performClick();
        assertEquals(0, cursorX(a));
        // 4500 ms runs past the 4 s end: the cursor rests at w − 2 and the button shows the paused
        // colour again.
        run(a, 4500);
        assertEquals(w - 2, cursorX(a));
        assertEquals(Color.rgb(60, 220, 60), pixel(a, play, 9, play.getHeight() / 2));

        // Selecting from 30% to 70% of the width and processing narrows what is played.
        longPress(drawer, w * 0.3f, 100);
        drag(drawer, w * 0.3f, drawer.getHeight() - 10, w * 0.7f, drawer.getHeight() - 10);
        a.findViewById(R.id.btn_man).performClick();
        runUntil(a, MainActivity.State.FINISHED);
        run(a, 100);
        play.performClick();
        run(a, 2500);
        assertTrue(cursorX(a) < w / 2);
        // Skip forward jumps to w − 2 and skip backward to 0, as in the full view.
        a.findViewById(R.id.btn_skip_forward).performClick();
        assertEquals(w - 2, cursorX(a));
        a.findViewById(R.id.btn_skip_backward).performClick();
        assertEquals(0, cursorX(a));
    }

    @Test
    public void menuItemsChangeTheSettings() throws Exception {
        MainActivity a = processed(wav(new File(dir, "menu.wav"), 3, 1000)).get();
        File copy = new File(a.getFilesDir(), "shadowCopy.wav");
        ListView menu = openMenu(a);
        assertEquals(7, menu.getCount());
        boolean[] checks = new boolean[5];
        // Only the first five of the seven items are read for their check state.
        for (int i = 0; i < 5; i++)
            checks[i] = ((MenuItem) menu.getItemAtPosition(i)).isChecked();
        assertArrayEquals(new boolean[]{false, true, true, false, true}, checks);

        View bar = a.findViewById(R.id.menu_container), container = a.findViewById(R.id.container);
        View viewer = a.findViewById(R.id.mainViewer), drawer = a.findViewById(R.id.mainDrawer);
        int drawerTop = drawer.getTop();
        // action_toolbar moves the bar to the bottom of the container: the viewer moves to the top
        // and the drawer up by the bar's height. A second pick undoes both.
        pick(a, R.id.action_toolbar);
        run(a, 100);
        assertEquals(container.getHeight(), bar.getBottom());
        assertEquals(0, viewer.getTop());
        assertEquals(drawerTop - bar.getHeight(), drawer.getTop());
        pick(a, R.id.action_toolbar);
        run(a, 100);
        assertEquals(0, bar.getTop());
        assertEquals(drawerTop, drawer.getTop());

        pick(a, R.id.action_show_time);
        a.findViewById(R.id.btn_man).performClick();
        runUntil(a, MainActivity.State.FINISHED);
        // After toggling action_show_time and processing, the test still counts one toast in all.
        assertEquals(1, toasts().size());

        // Turning action_save_decoded off deletes the copy at once, unchecks item 4 and hides
        // play; processing again writes no copy.
        pick(a, R.id.action_save_decoded);
        assertFalse(copy.exists());
        assertFalse(((MenuItem) openMenu(a).getItemAtPosition(4)).isChecked());
        CoreJobsTest.assertVisible(a, false, R.id.btn_play_pause);
        a.findViewById(R.id.btn_man).performClick();
        runUntil(a, MainActivity.State.FINISHED);
        assertFalse(copy.exists());
        pick(a, R.id.action_player);
        assertTrue(((MenuItem) openMenu(a).getItemAtPosition(2)).isChecked());

        pick(a, R.id.action_show_news);
        pick(a, R.id.action_help);
        pick(a, R.id.action_about);
        // The three picks start HelpActivity, and CoreJobsTest.helpPages gives back their pages.
        assertEquals("ABOUTHELPNEWS", CoreJobsTest.helpPages());
    }

    @Test
    public void helpPagesLoadFromTheAssetsAndSendLinksOut() throws Exception {
        for (String page : new String[]{"HELP", "ABOUT", "NEWS"}) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class).putExtra("PageType", page);
            HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
            WebView web = help.findViewById(R.id.help_view);
            // Each page type loads the asset named after the type in lower case.
            String name = page.toLowerCase() + ".html";
            assertEquals("file:///android_asset/" + name, shadowOf(web).getLastLoadedUrl());
            String html = new String(help.getAssets().open(name).readAllBytes());
            // The greedy leading .* makes the capture the last href in the page.
            String link = html.replaceAll("(?s).*href=\"([^\"]+)\".*", "$1");
            // The client keeps the link out of the WebView and starts a VIEW intent for that same
            // URI.
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
            Intent out = shadowOf(help).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, out.getAction());
            assertEquals(Uri.parse(link), out.getData());

            // Back steps back in the WebView while it can, and finishes the activity only when it
            // can't.
            shadowOf(web).setCanGoBack(true);
            help.onBackPressed();
            assertEquals(1, shadowOf(web).getGoBackInvocations());
            assertFalse(help.isFinishing());
            shadowOf(web).setCanGoBack(false);
            help.onBackPressed();
            assertTrue(help.isFinishing());
        }
    }

    @Test
    public void settingsAreSavedOnExitAndRestored() throws Exception {
        // A picker must resolve, or Open has nothing to start.
        installPicker();
        ActivityController<MainActivity> controller = start(launcher());
        MainActivity a = controller.get();
        // Two channels, 1000 Hz and 5000 Hz; the second is chosen below.
        pick(a, wav(new File(dir, "saved.wav"), 4, 1000, 5000));
        run(a, 200);
        View viewer = a.findViewById(R.id.mainViewer), drawer = a.findViewById(R.id.mainDrawer);
        longPress(viewer, viewer.getWidth() - 5, 10);
        PopupMenu channels = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(channels).getOnMenuItemClickListener().onMenuItemClick(channels.getMenu().getItem(1));
        a.findViewById(R.id.btn_man).performClick();
        runUntil(a, MainActivity.State.FINISHED);
        // One double tap changes the palette; the strip colour is recorded to compare after the
        // restart.
        doubleTap(drawer, 10, 10);
        int strip = FrameJobsTest.stripColor(a);
        int w = drawer.getWidth();
        // 30% to 70% of 4 s is about 1.2 s to 2.8 s, which the restored viewer labels 0:01 and
        // 0:03.
        longPress(drawer, w * 0.3f, 100);
        drag(drawer, w * 0.3f, drawer.getHeight() - 10, w * 0.7f, drawer.getHeight() - 10);
        a.findViewById(R.id.btn_man).performClick();
        runUntil(a, MainActivity.State.FINISHED);
        pick(a, R.id.action_toolbar);
        pick(a, R.id.action_show_time);
        pick(a, R.id.action_player);
        // Each load restarts the welcome fade; a session that ends before it does counts as a first run.
        run(a, 1600);
        controller.pause().stop().destroy();

        // freshProcess clears the statics, so the bottom toolbar, palette, file name, channel,
        // range and unchecked items must all come from what the app saved.
        freshProcess();
        controller = start(launcher());
        MainActivity b = controller.get();
        runUntil(b, MainActivity.State.FINISHED);
        View bar = b.findViewById(R.id.menu_container);
        assertEquals(b.findViewById(R.id.container).getHeight(), bar.getBottom());
        assertEquals(strip, FrameJobsTest.stripColor(b));
        List<String> texts = texts(b.findViewById(R.id.mainViewer));
        for (String text : new String[]{"saved", "2 of 2", "0:01", "0:03"})
            assertTrue(text + " in " + texts, texts.contains(text));
        ListView menu = openMenu(b);
        assertFalse(((MenuItem) menu.getItemAtPosition(1)).isChecked());
        assertFalse(((MenuItem) menu.getItemAtPosition(4)).isChecked());

        // The first back returns to the whole file and processes it again; the second finishes the
        // activity.
        b.onBackPressed();
        run(b, 300);
        runUntil(b, MainActivity.State.FINISHED);
        b.onBackPressed();
        assertTrue(b.isFinishing());
        controller.pause().stop().destroy();
        freshProcess();
        controller = start(launcher());
        MainActivity c = controller.get();
        // After leaving by back, the next start loads no file and stops at INITIALIZED.
        run(c, 400);
        assertEquals(MainActivity.State.INITIALIZED, MainActivity.state);
        assertFalse(texts(c.findViewById(R.id.mainViewer)).contains("saved"));
        c.findViewById(R.id.btn_name).performClick();
        controller.pause().stop().destroy();
        freshProcess();
        MainActivity d = start(launcher()).get();
        run(d, 1000);
        // After the btn_name tap and one more restart, the button's corner pixel must have this
        // colour.
        assertEquals(Color.rgb(0, 105, 92), pixel(d, d.findViewById(R.id.btn_name), 1, 1));
    }

    /** Taps Menu and gives the list of its items. */
    static ListView openMenu(MainActivity a) {
        a.findViewById(R.id.btn_menu).performClick();
        // The menu is a popup window whose content is a ListView; the cast fails if the latest
        // window is anything else.
        return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /**
     * Clicks every item that has the id, and does nothing if none matches. This is an overload of
     * Host.pick, told apart by the int parameter.
     */
    static void pick(MainActivity a, int itemId) {
        ListView menu = openMenu(a);
        for (int i = 0; i < menu.getCount(); i++)
            if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == itemId)
                menu.performItemClick(null, i, itemId);
    }

    /** Where the yellow playback cursor stands in the drawer, or -1. */
    static int cursorX(MainActivity a) {
        View drawer = a.findViewById(R.id.mainDrawer);
        Bitmap drawn = drawn(a, drawer);
        // The match must be exact, so blended edge pixels don't count, and the leftmost match
        // wins.
        for (int x = 0; x < drawer.getWidth(); x++)
            if (drawn.getPixel(x, 5) == Color.rgb(255, 235, 0))
                return x;
        return -1;
    }
}
