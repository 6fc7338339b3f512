/*
 * Checks drawing rules, either on bare objects or on a started MainActivity. Covered are
 * ColorPalette's mapping of levels to colours and its cycling, and how Drawer turns the selector's
 * pixels into a time range and handles touches. Also covered are AxisTickRenderer's choice of tick
 * step, and TrackInfoPainter's format text, corner hit test and time axis. Private fields of
 * Drawer are reached by reflection. Drawn strings, and in one form their centres, are captured by
 * running a draw call through Host's texts helpers.
 */
package com.brinetec.aspect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The rules that the spectrogram's colours, its selection and its frame rest on. */
public class DrawingRulesTest extends Host {
    @Test
    public void palettesMapLevelsToColoursAndWrap() {
        ColorPalette palette = new ColorPalette();
        assertEquals(ColorPalette.PaletteType.PALETTE_SOX, palette.palette);
        // On the default palette both ends and values below 0 give black.
        assertEquals(Color.BLACK, palette.getColor(0));
        assertEquals(Color.rgb(9, 255, 0), palette.getColor(0.5));
        assertEquals(Color.BLACK, palette.getColor(1.0));
        assertEquals(Color.BLACK, palette.getColor(-0.1));
        assertEquals(Color.rgb(57, 0, 128), palette.getColor(0.05 / 0.6625));
        // nextPalette cycles through three palettes, the third being the spectrum one, then back
        // to the default.
        palette.nextPalette();
        assertEquals(Color.rgb(128, 128, 128), palette.getColor(0.5));
        palette.nextPalette();
        assertEquals(ColorPalette.PaletteType.PALETTE_SPECTRUM, palette.palette);
        assertEquals(Color.WHITE, palette.getColor(1.0));
        assertEquals(Color.rgb(110, 0, 128), palette.getColor(0.3));
        assertEquals(Color.rgb(254, 124, 0), palette.getColor(0.7));
        palette.nextPalette();
        assertEquals(ColorPalette.PaletteType.PALETTE_SOX, palette.palette);
    }

    @Test
    public void selectionBecomesSecondsOfTheShownRange() {
        MainActivity a = start(launcher()).get();
        Drawer drawer = a.findViewById(R.id.mainDrawer);
        // At 500 × 100 pixels, 100 pixels are a fifth of the 1000 s track.
        drawer.setSize(500, 100);
        Drawable selector = ReflectionHelpers.getField(drawer, "selector");
        AudioDecoder track = new AudioDecoder();
        track.durationSeconds = 1000;
        selector.setBounds(100, 0, 200, 100);
        // Without hasSelection set on the activity, applySelection returns false and changes
        // nothing.
        assertFalse(drawer.applySelection(track));

        a.hasSelection = true;
        assertTrue(drawer.applySelection(track));
        // Pixels 100..200 of 500 over 1000 s start the range at 200 s; the stored end is 401 s and
        // the length 201 s.
        assertEquals("200.0 401.0 201.0", track.seekPosition + " " + track.gapSeconds + " " + track.elapsedSeconds);
        // The next selection is measured within the range now shown, 200..401 s: pixel 250 of 500
        // lands half way, about 300 s, and the end stays 401, leaving 101 s.
        selector.setBounds(250, 0, 500, 100);
        assertTrue(drawer.applySelection(track));
        assertEquals("300.0 401.0 101.0", track.seekPosition + " " + track.gapSeconds + " " + track.elapsedSeconds);
        // A 2-pixel selection still returns true but leaves the range at 300..401 s.
        selector.setBounds(250, 0, 252, 100);
        assertTrue(drawer.applySelection(track));
        assertEquals("300.0 401.0", track.seekPosition + " " + track.gapSeconds);

        track.reset("");
        track.durationSeconds = 10.5;
        // On a 10.5 s track the last 10 pixels cover about 0.2 s; applySelection refuses them and
        // gapSeconds stays 0.
        selector.setBounds(490, 0, 500, 100);
        assertFalse(drawer.applySelection(track));
        assertEquals(0, track.gapSeconds, 0);
    }

    @Test
    public void selectorMovesAndResizesWithinTheDrawer() {
        MainActivity a = start(launcher()).get();
        run(a, 100);
        Drawer drawer = a.findViewById(R.id.mainDrawer);
        // Five zero columns of 2049 levels give the drawer content, and the state is forced to
        // FINISHED before the gestures.
        drawer.appendSamples(new float[2049 * 5]);
        MainActivity.state = MainActivity.State.FINISHED;
        int w = drawer.getWidth(), h = drawer.getHeight();
        Rect selector = ((Drawable) ReflectionHelpers.getField(drawer, "selector")).getBounds();
        Rect pointer = ((Drawable) ReflectionHelpers.getField(drawer, "whitePointer")).getBounds();
        // A long press in the middle starts a selection; a drag low in the view (90% of the
        // height) moves its right edge, which stops at the drawer's width even when dragged to
        // twice it.
        longPress(drawer, w / 2f, h / 2f);
        drag(drawer, w / 2f, h * 0.9f, w * 2, h * 0.9f);
        assertEquals(w / 2 + " " + w, selector.left + " " + selector.right);
        drag(drawer, w / 2f, h * 0.9f, w / 4f, h * 0.9f);
        int width = selector.width();
        // A drag high in the view (10% of the height) moves the whole selector, keeping its width,
        // until it meets the right edge.
        drag(drawer, w / 2f, h * 0.1f, w * 2, h * 0.1f);
        assertEquals(w + " " + width, selector.right + " " + selector.width());
        // Dragged far left it stops with its left edge at 0, and the white pointer follows that
        // edge.
        drag(drawer, w / 2f, h * 0.1f, -w, h * 0.1f);
        assertEquals("0 " + width + " 0", selector.left + " " + selector.width() + " " + pointer.left);
        // Dragging the right edge past the left edge leaves a width of 0.
        drag(drawer, w / 2f, h * 0.9f, -w, h * 0.9f);
        assertEquals(0, selector.width());
    }

    private static List<String> labels(AxisTickRenderer.Side side, int start, int end, float scale) {
        // Labels come back in drawing order, the two ends before the ticks between them.
        return texts(10, 10, canvas -> new AxisTickRenderer(0, 0, side, "00:00", new int[]{1, 2, 5, 10, 0},
                start, end, 1.5f, scale, 0, String::valueOf).draw(canvas, 20));
    }

    @Test
    public void axisTakesTheFirstStepThatLeavesRoomAndLabelsItsEnds() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(20);
        Rect label = new Rect();
        paint.getTextBounds("00:00", 0, 5, label);
        // Four units span 1.5 label widths at this scale, so a step of 1 or 2 is narrower than one
        // label, while a step of 5 spans 1.875 label widths.
        float scale = 1.5f * label.width() / 4;
        assertEquals("[0, 20, 5, 10, 15]", labels(AxisTickRenderer.Side.BOTTOM, 0, 20, scale).toString());
        // For 0..18 the tick at 15 is left out: it lies 3 units, 1.125 label widths, from the end
        // label 18.
        assertEquals("[0, 18, 5, 10]", labels(AxisTickRenderer.Side.BOTTOM, 0, 18, scale).toString());
        // At a tenth of the scale even a step of 10 spans only 0.375 label widths, so only the
        // ends are labelled.
        assertEquals("[0, 20]", labels(AxisTickRenderer.Side.BOTTOM, 0, 20, scale / 10).toString());
        // The left side measures by label height: with scale 1.5 h / 9 a step of 5 spans 0.83
        // label heights and a step of 10 spans 1.67, so the step is 10.
        assertEquals("[0, 20, 10]", labels(AxisTickRenderer.Side.LEFT, 0, 20, 1.5f * label.height() / 9).toString());
    }

    @Test
    public void frameNamesTheFormatAndAnswersTheChannelCorner() {
        TrackInfoPainter frame = new TrackInfoPainter(4096, new ColorPalette(), 20);
        frame.layout(0, 0, 600, 400);
        AudioDecoder track = new AudioDecoder();
        // The dot in the folder "a.b" is not taken as the extension; "MP3" comes from the file
        // name, upper-cased.
        track.path = "/music/a.b/song.mp3";
        track.tag = "audio/mpeg";
        track.outputMime = "audio/mpeg";
        track.bitrate = 128500;
        track.isGoogleDecoder = true;
        // "(G)" marks isGoogleDecoder, and 128500 bps rounds to 129 Kbps.
        assertFormat(frame, track, "MP3/mpeg(G), 129 Kbps, 44100 Hz");
        track.path = "/music/song.wav";
        track.outputMime = "audio/PCM Wave";
        track.isGoogleDecoder = false;
        assertFormat(frame, track, "WAV/PCM Wave, 44100 Hz");
        // With endOfStream set, "RIFF directly" replaces the output MIME in the format text.
        track.endOfStream = true;
        assertFormat(frame, track, "WAV/RIFF directly, 44100 Hz");

        // Only the top-right corner answers: (595, 5) is inside, while 95 pixels to its left or 95
        // pixels lower is not.
        assertTrue(frame.containsPoint(595, 5));
        assertFalse(frame.containsPoint(500, 5));
        assertFalse(frame.containsPoint(595, 100));

        // Too narrow for even one letter of the name, which gives way to the dots.
        frame.layout(0, 0, 100, 400);
        assertTrue(texts(100, 400, frame::drawContent).contains("..."));
    }

    @Test
    public void timeAxisSpansTheSecondsShown() {
        TrackInfoPainter frame = new TrackInfoPainter(4096, new ColorPalette(), 20);
        frame.layout(0, 0, 600, 400);
        AudioDecoder track = new AudioDecoder();
        track.path = "/music/song.wav";
        track.tag = "audio/x-wav";
        track.durationSeconds = 10.6;
        Rect axis = frame.getBounds();
        // With 10.6 s across the axis, "0:08" is centred 8/10.6 of the way along, within 3 pixels.
        assertEquals(axis.left + axis.width() * 8 / 10.6, labelCentres(frame, track).get("0:08"), 3);
        track.durationSeconds = 0.3;
        // A 0.3 s track still has "0:00" at the axis's left edge.
        assertEquals(axis.left, labelCentres(frame, track).get("0:00"), 3);
    }

    /** Where the frame centres each text that it draws for the track. */
    private static Map<String, Float> labelCentres(TrackInfoPainter frame, AudioDecoder track) {
        frame.updateTrack(track, 1, 1);
        Map<String, Float> centres = new HashMap<>();
        texts(600, 400, frame::drawContent, centres::put);
        return centres;
    }

    private static void assertFormat(TrackInfoPainter frame, AudioDecoder track, String format) {
        frame.updateTrack(track, 1, 2);
        List<String> texts = texts(600, 400, frame::drawContent);
        assertTrue(format + " in " + texts, texts.contains(format));
    }
}
