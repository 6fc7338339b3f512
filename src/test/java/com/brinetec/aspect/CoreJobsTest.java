/*
 * Exercises MainActivity end to end under Robolectric. Each test starts it from a launcher, view
 * or send intent and lets its looper run for set times. It then reads the shared
 * MainActivity.state, the button visibilities, the toasts, the activities it started and pixels of
 * the drawn views. Input WAVs are written into the app's cache directory, and the copy that
 * processing writes is read back from the files directory as shadowCopy.wav. The platform-codec
 * tests register a track with the shadow extractor and a decoder with the shadow codec, and turn
 * off the BASS preference, so loading goes through MediaExtractor and MediaCodec.
 */
package com.brinetec.aspect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;

/** Start, open, process, stop, decoder switch and error paths, through MainActivity. */
public class CoreJobsTest extends Host {
    /**
     * Cache directory of the test application, where each test writes its input files.
     */
    private final File dir = RuntimeEnvironment.getApplication().getCacheDir();

    @Test
    public void startShowsWelcomeThenNewsOnceAndAsksForStorage() {
        ActivityController<MainActivity> first = start(launcher());
        MainActivity a = first.get();
        // The first permission that a fresh start asks for is reading external storage.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(View.VISIBLE, a.welcomeView.getVisibility());
        assertEquals(MainActivity.State.INITIALIZED, MainActivity.state);
        assertVisible(a, true, R.id.btn_folder, R.id.btn_menu, R.id.btn_name);
        assertVisible(a, false, R.id.btn_man, R.id.btn_stop);
        // At 1300 ms the welcome view is still up and no help page has started; by 1600 ms it is
        // gone and exactly one "NEWS" page has started.
        run(a, 1300);
        // This is the same decoder-button colour that the decoder-switch test sees on the PCM Wave
        // route.
        assertEquals(Color.rgb(40, 53, 147), pixel(a, a.findViewById(R.id.btn_name), 1, 1));
        assertEquals(View.VISIBLE, a.welcomeView.getVisibility());
        assertEquals("", helpPages());
        run(a, 300);
        assertEquals(View.GONE, a.welcomeView.getVisibility());
        assertEquals("NEWS", helpPages());
        // The first activity is destroyed without freshProcess, so state kept in the process
        // stays, and the second start shows neither the welcome view nor the news page again.
        first.pause().stop().destroy();

        MainActivity later = start(launcher()).get();
        assertEquals(View.GONE, later.welcomeView.getVisibility());
        run(later, 1600);
        assertEquals("", helpPages());
    }

    @Test
    public void openButtonLoadsThePickedFile() throws Exception {
        File file = wav(new File(dir, "two tones.wav"), 3, 1000, 5000);
        installPicker();
        MainActivity a = start(launcher()).get();

        a.findViewById(R.id.btn_folder).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(2, pick.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("audio/*", pick.intent.getType());
        assertTrue(pick.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES).length > 20);
        // A cancelled pick leaves the app INITIALIZED with the process button hidden.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertEquals(MainActivity.State.INITIALIZED, MainActivity.state);
        assertVisible(a, false, R.id.btn_man);

        pick(a, file);
        run(a, 100);
        assertLoaded(a, "two tones", "WAV/PCM Wave, 44100 Hz");
    }

    @Test
    public void fileSentByAnotherAppLoadsOnce() throws Exception {
        File file = wav(new File(dir, "sent.wav"), 2, 1000, 5000);
        Uri uri = Uri.fromFile(file);
        Intent send = new Intent(Intent.ACTION_SEND).setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        send.setClipData(new ClipData("audio", new String[]{"audio/x-wav"}, new ClipData.Item(uri)));
        Intent multiple = new Intent(send).setAction(Intent.ACTION_SEND_MULTIPLE);
        // Each intent runs in a fresh process, so a load made for the previous intent does not
        // carry over.
        for (Intent intent : new Intent[]{view(file, "audio/x-wav"), send, multiple}) {
            freshProcess();
            ActivityController<MainActivity> controller = start(intent);
            run(controller.get(), 400);
            assertLoaded(controller.get(), "sent", "WAV/PCM Wave, 44100 Hz");
            // Pausing and resuming must not open the intent's file again: the file is renamed away
            // first, and the state stays READY with no toast, which a second load of the missing
            // file would change.
            controller.pause().resume();
            file.renameTo(new File(dir, "gone.wav"));
            run(controller.get(), 400);
            assertEquals(MainActivity.State.READY, MainActivity.state);
            assertTrue(toasts().isEmpty());
            // The file is renamed back so that the next intent in the loop finds it.
            new File(dir, "gone.wav").renameTo(file);
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void processDrawsTheToneAndKeepsTheSelectedChannel() throws Exception {
        File file = wav(new File(dir, "tone.wav"), 4, 1000, 5000);
        MainActivity a = sent(file).get();
        a.findViewById(R.id.btn_man).performClick();
        // While running, the open button is dimmed to alpha 0.6 and the process button's left edge
        // is drawn with more red than blue.
        assertEquals(MainActivity.State.RUNNING, MainActivity.state);
        assertEquals(0.6f, a.findViewById(R.id.btn_folder).getAlpha(), 0);
        View man = a.findViewById(R.id.btn_man);
        int running = pixel(a, man, 9, man.getHeight() / 2);
        assertTrue(Color.red(running) > Color.blue(running));
        assertVisible(a, true, R.id.btn_stop);
        // A finished job toasts its time, shows the player buttons and hides the decoder button;
        // the tone asked for first, 1000 Hz, is the one on the selected first channel.
        runUntil(a, MainActivity.State.FINISHED);
        assertTrue(toasts().get(0).startsWith("Processed in "));
        assertVisible(a, true, R.id.btn_play_pause, R.id.btn_skip_backward, R.id.btn_skip_forward);
        assertVisible(a, false, R.id.btn_name);
        assertToneRow(a, 1000);
        assertTrue(texts(a.findViewById(R.id.mainViewer)).contains("(WAV/RIFF directly, 44100 Hz)"));

        File copy = new File(a.getFilesDir(), "shadowCopy.wav");
        // RandomAccessFile reads big-endian, hence the byte reversals of the little-endian WAV
        // fields. Four seconds of mono 16-bit sound at 44100 Hz is 352800 data bytes plus the
        // 44-byte header. The channel count at byte 22 is 1, the RIFF size at byte 4 is the length
        // less 8, and the data size at byte 40 is the length less 44.
        try (RandomAccessFile wav = new RandomAccessFile(copy, "r")) {
            assertEquals(4 * 44100 * 2 + 44, wav.length());
            assertEquals(1, Short.reverseBytes(readShort(wav, 22)));
            assertEquals(wav.length() - 8, Integer.reverseBytes(readInt(wav, 4)));
            assertEquals(wav.length() - 44, Integer.reverseBytes(readInt(wav, 40)));
        }

        // With the source deleted, a second run still finishes and shows the same tone, so that
        // run does not need the original file.
        file.delete();
        a.findViewById(R.id.btn_man).performClick();
        runUntil(a, MainActivity.State.FINISHED);
        assertToneRow(a, 1000);
    }

    @Test
    @Config(shadows = PlatformCodec.class)
    public void processRunsThroughThePlatformCodec() throws Exception {
        // The ".mp3" file holds WAV bytes; the extractor hands out its samples as an audio/mpeg
        // track, and the codec lambda copies each input block to the output unchanged, so the
        // 16-bit PCM passes through.
        assertToneRow(processedByPlatformCodec(wav(new File(dir, "tone.mp3"), 3, 1000, 5000), "audio/mpeg", "audio/mpeg",
                "MP3/mpeg, 44100 Hz", 4096, (in, out) -> out.put(in)), 1000);
    }

    @Test
    @Config(shadows = PlatformCodec.class)
    public void riffSamplesThatTheReaderCannotTakeGoToThePlatformCodec() throws Exception {
        File file = wav(new File(dir, "law.wav"), 3, 1000, 5000);
        try (RandomAccessFile law = new RandomAccessFile(file, "rw")) {
            // Byte 20 holds the WAV format code. Writing 7 there, little-endian, marks the samples
            // as mu-law, which WavReader does not take. The format shown then comes from the
            // platform route as "WAV/g711-mlaw".
            law.seek(20);
            law.writeShort(Short.reverseBytes((short) 7));
        }
        MainActivity a = processedByPlatformCodec(file, "audio/g711-mlaw", "audio/x-wav", "WAV/g711-mlaw, 44100 Hz", 4096,
                (in, out) -> out.put(in));
        assertTrue(toasts().get(0).startsWith("Processed in "));
        assertToneRow(a, 1000);
    }

    @Test
    @Config(shadows = FloatCodec.class)
    public void platformCodecFloatOutputIsReadAndCopiedAsFloat() throws Exception {
        MainActivity a = processedByPlatformCodec(wav(new File(dir, "tone.mp3"), 3, 1000, 5000), "audio/mpeg", "audio/mpeg",
                "MP3/mpeg, 44100 Hz", 2048, (in, out) -> {
            while (in.remaining() > 1)
                out.order(java.nio.ByteOrder.LITTLE_ENDIAN).putFloat(in.order(java.nio.ByteOrder.LITTLE_ENDIAN).getShort() / 32768f);
        });
        assertToneRow(a, 1000);
        try (RandomAccessFile copy = new RandomAccessFile(new File(a.getFilesDir(), "shadowCopy.wav"), "r")) {
            // The copy keeps the float samples: format code 3 at byte 20 and 32 bits per sample at
            // byte 34.
            assertEquals(3, Short.reverseBytes(readShort(copy, 20)));
            assertEquals(32, Short.reverseBytes(readShort(copy, 34)));
        }
    }

    /**
     * Sends the file, 3 s of stereo sound, as that type; the host's extractor gives its sound as a
     * track of that MIME type, which the platform codec decodes from 16-bit blocks of that size;
     * checks that it loaded in that format, then processes it.
     */
    private MainActivity processedByPlatformCodec(File file, String mime, String type, String format, int blockSize,
                                                  ShadowMediaCodec.CodecConfig.Codec codec) throws Exception {
        // The extractor gets the file's bytes after the 44-byte WAV header as the track's data, so
        // whatever the extension, the codec receives raw 16-bit PCM.
        byte[] wav = java.nio.file.Files.readAllBytes(file.toPath());
        MediaFormat track = MediaFormat.createAudioFormat(mime, 44100, 2);
        // 3,000,000 µs matches the 3 s files that the callers write.
        track.setLong("durationUs", 3000000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), track,
                java.util.Arrays.copyOfRange(wav, 44, wav.length));
        // The codec config takes the input block size, a 4096-byte output buffer and the function
        // that turns each input block into output.
        ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(blockSize, 4096, codec));
        // The BASS preference is turned off before the activity starts, so the activity opens the
        // file through the extractor and codec.
        useBuiltInDecoder();
        MainActivity a = start(view(file, type)).get();
        run(a, 400);
        // The name shown is the file name up to its first dot, e.g. "tone" for "tone.mp3".
        assertLoaded(a, file.getName().substring(0, file.getName().indexOf('.')), format);
        a.findViewById(R.id.btn_man).performClick();
        runUntil(a, MainActivity.State.FINISHED);
        return a;
    }

    /** The host's platform codec, named as a phone names it. */
    @Implements(MediaCodec.class)
    public static class PlatformCodec extends ShadowMediaCodec {
        @Implementation
        protected String getName() {
            return "c2.android.mp3.decoder";
        }
    }

    /** A platform codec that gives 32-bit float samples, as it says in its output format. */
    @Implements(MediaCodec.class)
    public static class FloatCodec extends PlatformCodec {
        @Implementation
        protected MediaFormat getOutputFormat() {
            MediaFormat format = super.getOutputFormat();
            // 4 is AudioFormat.ENCODING_PCM_FLOAT, set on top of whatever format the base shadow
            // reports.
            format.setInteger("pcm-encoding", 4);
            return format;
        }
    }

    @Test
    public void stopEndsProcessingAndDropsTheCopy() throws Exception {
        // 300 s of tone keeps processing busy long enough for the stop tap to land in the middle
        // of the job.
        File file = wav(new File(dir, "long.wav"), 300, 1000);
        MainActivity a = sent(file).get();
        a.findViewById(R.id.btn_man).performClick();
        // Waits up to 100 × 50 ms = 5 s for the first tone column to be drawn.
        for (int i = 0; i < 100 && toneColumns(a, 1000) == 0; i++)
            run(a, 50);
        a.findViewById(R.id.btn_stop).performClick();
        assertEquals(MainActivity.State.STOPPED, MainActivity.state);
        // Columns made before the tap still arrive; none follow it.
        int columns = toneColumns(a, 1000);
        assertTrue(columns > 0);
        run(a, 1000);
        // After another second the count stays within 5 of the count at the tap and short of the
        // drawer's width less 10, so the job did not go on to the end.
        assertEquals(columns, toneColumns(a, 1000), 5);
        assertTrue(toneColumns(a, 1000) < a.findViewById(R.id.mainDrawer).getWidth() - 10);
        assertEquals(MainActivity.State.STOPPED, MainActivity.state);
        assertTrue(toasts().isEmpty());
        // Stopping deletes shadowCopy.wav and gives no toast, unlike a finished or failed job.
        assertFalse(new File(a.getFilesDir(), "shadowCopy.wav").exists());
        assertVisible(a, true, R.id.btn_man);
        assertVisible(a, false, R.id.btn_stop);
    }

    @Test
    public void decoderButtonSwitchesTheRoute() throws Exception {
        // Here 5000 Hz is the first channel's tone, so the final check expects the 5000 Hz row.
        File file = wav(new File(dir, "switch.wav"), 3, 5000, 1000);
        MainActivity a = start(view(file, "audio/x-wav")).get();
        run(a, 1000);
        View decoder = a.findViewById(R.id.btn_name);
        // Each click switches between the PCM Wave decoder and reading the RIFF directly, and
        // reloads. The frame text and the button's colour change with it. Three clicks from the
        // start leave it reading the RIFF directly.
        decoder.performClick();
        run(a, 100);
        assertLoaded(a, "switch", "WAV/RIFF directly, 44100 Hz");
        assertEquals(Color.rgb(0, 105, 92), pixel(a, decoder, 1, 1));
        decoder.performClick();
        run(a, 100);
        assertLoaded(a, "switch", "WAV/PCM Wave, 44100 Hz");
        assertEquals(Color.rgb(40, 53, 147), pixel(a, decoder, 1, 1));
        decoder.performClick();
        run(a, 100);
        a.findViewById(R.id.btn_man).performClick();
        runUntil(a, MainActivity.State.FINISHED);
        assertToneRow(a, 5000);
    }

    @Test
    public void filesThatCannotBeOpenedGiveTheirToast() throws Exception {
        File other = new File(dir, "notes.xyz");
        wav(other, 1, 1000);
        // A null type with an unknown extension gives a toast naming the extension and leaves the
        // state unchanged.
        MainActivity a = start(view(other, null)).get();
        run(a, 400);
        assertEquals("Cannot open the file: xyz format is not supported", toasts().get(0));
        assertEquals(MainActivity.State.INITIALIZED, MainActivity.state);

        File text = new File(dir, "text.wav");
        // 4096 zero bytes under a .wav name fail on the default BASS route with their own toast;
        // the toasts list keeps earlier entries across fresh processes, hence index 1.
        java.nio.file.Files.write(text.toPath(), new byte[4096]);
        freshProcess();
        run(start(view(text, "audio/x-wav")).get(), 400);
        assertEquals("Cannot open the file: BASS cannot decode this file", toasts().get(1));

        // With the built-in decoder the file loads, is then deleted, and processing ends in ERROR
        // with a "Processing failed: " toast.
        useBuiltInDecoder();
        File removed = wav(new File(dir, "removed.wav"), 2, 1000);
        freshProcess();
        MainActivity b = start(view(removed, "audio/x-wav")).get();
        run(b, 400);
        removed.delete();
        b.findViewById(R.id.btn_man).performClick();
        run(b, 200);
        assertEquals(MainActivity.State.ERROR, MainActivity.state);
        assertTrue(toasts().get(2).startsWith("Processing failed: "));
    }

    static void useBuiltInDecoder() {
        RuntimeEnvironment.getApplication().getSharedPreferences("Audio Spectrogram", 0).edit()
                .putBoolean("isBASS", false).commit();
    }

    /**
     * Hidden means INVISIBLE, not GONE; a failure names the view by its resource entry name.
     */
    static void assertVisible(Activity a, boolean visible, int... ids) {
        for (int id : ids)
            assertEquals(a.getResources().getResourceEntryName(id), visible ? View.VISIBLE : View.INVISIBLE,
                    a.findViewById(id).getVisibility());
    }

    /**
     * Checks the READY state, a clickable process button and the viewer's texts: the name, the
     * format line, "1 of 2" for the stereo test files, and axis ends "0:00", "0" and "22050", half
     * of 44100 Hz.
     */
    static void assertLoaded(MainActivity a, String name, String format) {
        assertEquals(MainActivity.State.READY, MainActivity.state);
        assertVisible(a, true, R.id.btn_man);
        assertTrue(a.findViewById(R.id.btn_man).isClickable());
        List<String> texts = texts(a.findViewById(R.id.mainViewer));
        for (String text : new String[]{name, format, "Channel", "1 of 2", "0:00", "0", "22050"})
            assertTrue(text + " in " + texts, texts.contains(text));
    }

    /** The drawer's row of the tone's FFT bin, of 2049 rows scaled to its height. */
    static int toneRow(View drawer, double hz) {
        // A 4096-point FFT gives 2049 bins, spaced 44100/4096 ≈ 10.77 Hz, with bin 2048 at the
        // top. Example: 1000 Hz is bin round(92.88) = 93, so on a drawer 2049 pixels high its row
        // is 2048 − 93 = 1955. 5000 Hz is bin 464.
        return (int) ((2048 - Math.round(hz * 4096 / 44100)) * drawer.getHeight() / 2049.0);
    }

    /** The brightest row of the drawer's middle column is the tone's row. */
    static void assertToneRow(Activity a, double hz) {
        View drawer = a.findViewById(R.id.mainDrawer);
        // Only a strictly brighter pixel replaces the best, so ties keep the topmost row; an
        // all-black column leaves bestY at −1 and the check fails.
        int best = 0, bestY = -1;
        Bitmap drawn = drawn(a, drawer);
        for (int y = 0; y < drawer.getHeight(); y++) {
            int level = brightness(drawn.getPixel(drawer.getWidth() / 2, y));
            if (level > best) {
                best = level;
                bestY = y;
            }
        }
        // Two pixels of slack allow for rounding of the scaled row.
        assertEquals(toneRow(drawer, hz), bestY, 2);
    }

    /** How many of the drawer's columns show the tone. */
    static int toneColumns(Activity a, double hz) {
        View drawer = a.findViewById(R.id.mainDrawer);
        Bitmap drawn = drawn(a, drawer);
        int columns = 0;
        // A column counts when the tone row's pixel sums to more than 100 of the 765 that white
        // gives.
        for (int x = 0; x < drawer.getWidth(); x++)
            if (brightness(drawn.getPixel(x, toneRow(drawer, hz))) > 100)
                columns++;
        return columns;
    }

    static int brightness(int c) {
        return Color.red(c) + Color.green(c) + Color.blue(c);
    }

    /** The help pages that the app started, the latest first. */
    static String helpPages() {
        String pages = "";
        for (String started : started())
            if (started.startsWith("HelpActivity "))
                pages = started.substring("HelpActivity ".length()) + pages;
        return pages;
    }

    private static int readInt(RandomAccessFile file, int at) throws Exception {
        file.seek(at);
        // RandomAccessFile reads big-endian; callers reverse the bytes for WAV fields.
        return file.readInt();
    }

    private static short readShort(RandomAccessFile file, int at) throws Exception {
        file.seek(at);
        return file.readShort();
    }
}
