/*
 * Tests the decoding pieces directly, with no activity. WavReader.readFile fills an AudioDecoder
 * from a handmade RIFF file and returns a status string, and createWavHeader builds the copy's
 * header. QueueOutputStream turns writes into queued chunks, and SpectrogramBuilder turns a source
 * into columns of 2049 levels. start() on the builder returns before its result, so columns()
 * collects the rows that its consumer receives and polls the callback. peaks() reduces each column
 * to its loudest bin, compared with the tone bins at 44100 Hz and 4096 points: 93 for 1000 Hz, 279
 * for 3000 Hz and 464 for 5000 Hz.
 */
package com.brinetec.aspect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/** The rules that reading WAVs, writing the copy and building the spectrogram rest on. */
public class DecodingRulesTest extends Host {
    private final File dir = RuntimeEnvironment.getApplication().getCacheDir();

    /** A 2048-byte RIFF file: tag, format, bits, the chunks before "data", then 1 s of data size at the byte rate. */
    private String read(String tag, int format, int bits, String... chunksBefore) throws Exception {
        // The file is stereo. Byte rate 44100 × bits / 4 equals 44100 × 2 channels × bits / 8, and
        // block align bits / 4 is two samples of bits / 8 bytes. For 16 bits that gives 176400 and
        // 4.
        ByteBuffer b = ByteBuffer.allocate(2048).order(ByteOrder.LITTLE_ENDIAN);
        b.put(tag.getBytes()).putInt(2040).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) format)
                .putShort((short) 2).putInt(44100).putInt(44100 * bits / 4).putShort((short) (bits / 4)).putShort((short) bits);
        // Each extra chunk is its 4-letter id, a size of 10 and 10 zero bytes, 18 bytes in all, so
        // two of them move the samples from byte 44 to byte 80.
        for (String chunk : chunksBefore)
            b.put(chunk.getBytes()).putInt(10).put(new byte[10]);
        // The data size claims one second at the byte rate, and the reader reports durationSeconds
        // 1.0 even though the file holds only 2048 bytes.
        b.put("data".getBytes()).putInt(44100 * bits / 4);
        File file = new File(dir, "rule.wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        AudioDecoder info = new AudioDecoder();
        String status = WavReader.readFile(RuntimeEnvironment.getApplication(), Uri.fromFile(file), info);
        // Joins the status, format code, sample offset and duration, e.g. "OK 1 44 1.0".
        return status + " " + info.audioFormat + " " + info.offset + " " + info.durationSeconds;
    }

    @Test
    public void wavReaderAcceptsPcmAndFloatAndFindsTheDataChunk() throws Exception {
        assertEquals("OK 1 44 1.0", read("RIFF", 1, 16));
        assertEquals("OK 1 80 1.0", read("RIFF", 1, 16, "LIST", "fact"));
        assertEquals("OK 3 44 1.0", read("RIFF", 3, 32));
        // An extensible format header (0xFFFE) with 24 bits is reported as format 1, integer PCM.
        assertEquals("OK 1 44 1.0", read("RIFF", 0xFFFE, 24));
        // RIFX (big-endian) files, format 2 and 64-bit samples are each refused.
        assertTrue(read("RIFX", 1, 16).startsWith("FormatUnsupported"));
        assertTrue(read("RIFF", 2, 16).startsWith("FormatUnsupported"));
        assertTrue(read("RIFF", 1, 64).startsWith("FormatUnsupported"));

        // A file with 0.001 s of sound is reported as "BadFormat", and a file that does not exist
        // as "NotFound".
        File shortFile = wav(new File(dir, "short.wav"), 0.001, 1000);
        assertEquals("BadFormat", WavReader.readFile(RuntimeEnvironment.getApplication(), Uri.fromFile(shortFile), new AudioDecoder()));
        assertEquals("NotFound", WavReader.readFile(RuntimeEnvironment.getApplication(), Uri.fromFile(new File(dir, "none.wav")), new AudioDecoder()));
    }

    @Test
    public void copyHeaderIsMonoWithTheDataSize() {
        AudioDecoder info = new AudioDecoder();
        info.sampleRate = 48000;
        info.bitsPerSample = 24;
        ByteBuffer header = ByteBuffer.wrap(info.createWavHeader(1000)).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF size 1036 = 1000 + 36. Mono 24-bit at 48000 Hz gives byte rate 48000 × 3 = 144000
        // and block align 3.
        assertEquals(1036, header.getInt(4));
        assertEquals(1, header.getShort(20));
        assertEquals(1, header.getShort(22));
        assertEquals(48000, header.getInt(24));
        assertEquals(144000, header.getInt(28));
        assertEquals(3, header.getShort(32));
        assertEquals(24, header.getShort(34));
        assertEquals(1000, header.getInt(40));
    }

    @Test
    public void queueStreamQueuesWhatIsWrittenAndMarksTheEndWithAnEmptyChunk() throws Exception {
        QueueOutputStream stream = new QueueOutputStream(0);
        LinkedBlockingQueue<byte[]> queue = stream.getQueue();
        byte[] chunk = {1, 2, 3};
        stream.write(chunk);
        stream.write(chunk, 1, 2);
        stream.write(chunk, 0, 2);
        stream.write(7);
        stream.write(new byte[0]);
        stream.close();
        // The whole-array write queues the caller's own array, not a copy, while the ranged and
        // one-byte writes queue new arrays of just those bytes.
        assertTrue(queue.take() == chunk);
        assertArrayEquals(new byte[]{2, 3}, queue.take());
        assertArrayEquals(new byte[]{1, 2}, queue.take());
        assertArrayEquals(new byte[]{7}, queue.take());
        // Both the empty write and close queue a zero-length chunk.
        assertEquals(0, queue.take().length);
        assertEquals(0, queue.take().length);
    }

    /** The columns that a builder makes of the source, 2049 levels each. */
    private List<float[]> columns(AudioDecoder config, Uri source, int channel) throws Exception {
        List<float[]> columns = new ArrayList<>();
        Object[] result = new Object[1];
        // The callback wraps the application context and records whatever result the builder
        // reports.
        class Callback extends ContextWrapper implements ResultCallback {
            Callback() {
                super(RuntimeEnvironment.getApplication());
            }

            @Override
            public synchronized void onResult(Object r) {
                result[0] = r;
            }
        }
        // The builder takes 4096-point blocks under a Hann window; the tests below expect 10
        // columns from it.
        new SpectrogramBuilder(4096, 10, 5, channel, Viewer.WindowType.Hann, null, config, new Callback(),
                source, rows -> {
                    // Rows arrive as flat arrays that may hold several columns, 2049 levels each,
                    // and are cut apart here.
                    for (int row = 0; row < rows.length / 2049; row++)
                        columns.add(java.util.Arrays.copyOfRange(rows, row * 2049, row * 2049 + 2049));
                }).start();
        // Polls for up to 100 × 50 ms = 5 s; a Long result passes, and anything else fails the
        // assertion with that value as its message.
        for (int i = 0; i < 100 && result[0] == null; i++)
            Thread.sleep(50);
        assertTrue(String.valueOf(result[0]), result[0] instanceof Long);
        return columns;
    }

    /** The peak bin of each column that a builder makes of the file. */
    private List<Integer> peaks(AudioDecoder config, File file, int channel) throws Exception {
        List<Integer> peaks = new ArrayList<>();
        for (float[] column : columns(config, Uri.fromFile(file), channel)) {
            int peak = 0;
            // A strictly greater level is needed to move the peak, so ties keep the lower bin.
            for (int bin = 0; bin < 2049; bin++)
                if (column[bin] > column[peak])
                    peak = bin;
            peaks.add(peak);
        }
        return peaks;
    }

    /** A WAV read straight from the file. */
    private static AudioDecoder riff(File file) {
        AudioDecoder riff = new AudioDecoder();
        assertEquals("OK", WavReader.readFile(RuntimeEnvironment.getApplication(), Uri.fromFile(file), riff));
        return riff;
    }

    @Test
    public void builderTakesTheChosenChannelAndOnlyTheRange() throws Exception {
        File stereo = wav(new File(dir, "stereo.wav"), 2, 1000, 5000);
        AudioDecoder riff = new AudioDecoder();
        WavReader.readFile(RuntimeEnvironment.getApplication(), Uri.fromFile(stereo), riff);
        List<Integer> second = peaks(riff, stereo, 2);
        assertEquals(10, second.size());
        // Channel 2 of the two-tone file peaks at bin 464 (5000 Hz) in all 10 columns, so channel
        // 1's 1000 Hz is left out.
        for (int peak : second)
            assertEquals(464, peak, 1);

        // 1 s at 1000 Hz, 2 s at 3000 Hz and 1 s at 5000 Hz, joined into one 4 s file.
        File parts = join(new File(dir, "parts.wav"), wav(new File(dir, "a.wav"), 1, 1000),
                wav(new File(dir, "b.wav"), 2, 3000), wav(new File(dir, "c.wav"), 1, 5000));
        AudioDecoder bass = new AudioDecoder();
        bass.useBass = true;
        bass.path = parts.getPath();
        assertEquals("OK", bass.prepare(RuntimeEnvironment.getApplication(), Uri.fromFile(parts)));
        assertEquals(705000, bass.bitrate);
        // The range 1.5 s to 2.5 s lies inside the 3000 Hz part (1 to 3 s), so every column peaks
        // at bin 279. With both set back to 0 the whole file is used, and the first column falls
        // in the 1000 Hz part.
        bass.seekPosition = 1.5;
        bass.gapSeconds = 2.5;
        List<Integer> range = peaks(bass, parts, 1);
        assertEquals(10, range.size());
        for (int peak : range)
            assertEquals(279, peak, 1);
        bass.seekPosition = bass.gapSeconds = 0;
        assertEquals(93, peaks(bass, parts, 1).get(0), 1);
    }

    @Test
    public void columnsSpreadOverTheWholeClipWhateverItsLength() throws Exception {
        // 0.3 s is about 13230 frames, fewer than the 40960 that ten 4096-frame blocks need, yet
        // columns still come out and all show 1000 Hz.
        File clip = wav(new File(dir, "clip.wav"), 0.3, 1000);
        List<Integer> clipPeaks = peaks(riff(clip), clip, 1);
        assertFalse(clipPeaks.isEmpty());
        for (int peak : clipPeaks)
            assertEquals(93, peak, 1);

        // 81920 frames over 10 columns: each column is two whole blocks of 4096.
        double half = 40960.5 / 44100;
        File halves = join(new File(dir, "halves.wav"), wav(new File(dir, "low.wav"), half, 1000),
                wav(new File(dir, "high.wav"), half, 5000));
        List<Integer> peaks = peaks(riff(halves), halves, 1);
        assertEquals(10, peaks.size());
        for (int column = 0; column < 10; column++)
            assertEquals(column < 5 ? 93 : 464, peaks.get(column), 1);
    }

    @Test
    public void eightBitSamplesAreUnsignedAroundTheirMiddle() throws Exception {
        ByteBuffer b = ByteBuffer.allocate(44 + 44100).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + 44100).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(44100).putInt(44100).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(44100);
        // Unsigned 8-bit samples swing 100 either side of 128.
        for (int i = 0; i < 44100; i++)
            b.put((byte) (128 + Math.round(100 * Math.sin(2 * Math.PI * 1000 * i / 44100))));
        File eight = new File(dir, "eight.wav");
        java.nio.file.Files.write(eight.toPath(), b.array());
        // Silence is 128, so no level at 0 Hz, and a clean 1 kHz tone has no strong 3 kHz partial.
        for (float[] column : columns(riff(eight), Uri.fromFile(eight), 1)) {
            assertEquals(0, column[0], 0.01);
            assertTrue(column[279] < column[93] / 2);
        }
    }

    @Test
    public void streamsThatGiveLessThanAskedAreReadWhole() throws Exception {
        File file = wav(new File(dir, "tone.wav"), 2, 1000);
        // The URI is only a key that the shadow content resolver maps to the stream below.
        Uri sent = Uri.parse("content://com.example.mail/attachment/7");
        // Like a pipe from another app, the stream gives at most 1000 bytes a read.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(sent, () -> {
            try {
                return new FilterInputStream(new FileInputStream(file)) {
                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        // Each read is capped at 1000 bytes, so the reader and builder must read
                        // repeatedly; 2 s of tone still gives all 10 columns.
                        return super.read(b, off, Math.min(len, 1000));
                    }
                };
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        AudioDecoder riff = new AudioDecoder();
        assertEquals("OK", WavReader.readFile(RuntimeEnvironment.getApplication(), sent, riff));
        assertEquals(10, columns(riff, sent, 1).size());
    }
}
