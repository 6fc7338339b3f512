/*
 * Keeps decoded streams in a static handle map and the last error in a static code, so every call
 * goes through synchronized static methods. BASS_Init must come first, BASS_StreamCreateFile
 * decodes a whole file into memory and hands back a handle, and the channel calls read length,
 * info, bitrate and data through that handle until BASS_StreamFree drops it.
 */
package com.un4seen.bass;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Stand-in for the native BASS audio library and its Java wrapper, which no registry serves.
 * It holds only the members that the app calls. Streams are decoded for real, through
 * javax.sound.sampled (WAV, AIFF, AU, and MP3 through the mp3spi provider), to interleaved 16-bit
 * little-endian PCM; the whole file is decoded when its stream is created. No plug-in can be
 * loaded, and the constant values are this stand-in's own.
 */
public class BASS {
	public static final int BASS_SAMPLE_FLOAT = 0x100;
	public static final int BASS_STREAM_DECODE = 0x200000;
	public static final int BASS_POS_BYTE = 0;
	public static final int BASS_ATTRIB_BITRATE = 12;
	public static final int BASS_ERROR_ENDED = 45;

	public static final int BASS_CTYPE_STREAM_OGG = 0x1;
	public static final int BASS_CTYPE_STREAM_MP1 = 0x2;
	public static final int BASS_CTYPE_STREAM_MP2 = 0x3;
	public static final int BASS_CTYPE_STREAM_MP3 = 0x4;
	public static final int BASS_CTYPE_STREAM_AIFF = 0x5;
	public static final int BASS_CTYPE_STREAM_WAV = 0x100;
	public static final int BASS_CTYPE_STREAM_WAV_PCM = 0x101;
	public static final int BASS_CTYPE_STREAM_WAV_FLOAT = 0x102;

	private static final int ERROR_INIT = 8, ERROR_HANDLE = 5, ERROR_FILEOPEN = 2, ERROR_FILEFORM = 41,
			ERROR_NOTAVAIL = 43;
	private static final int CTYPE_AU = 0x6;

	public static class BASS_CHANNELINFO {
		public int freq, chans, ctype, plugin;
	}

	public static class BASS_PLUGINFORM {
		public int ctype;
		public String name;
	}

	public static class BASS_PLUGININFO {
		public int formatc;
		public BASS_PLUGINFORM[] formats;
	}

	/** Carries a float attribute back to the caller. */
	public static class FloatValue {
		public float value;
	}

	private static class Stream {
		byte[] pcm;
		int position, freq, chans, ctype;
		float kbps;
	}

	private static final Map<Integer, Stream> streams = new HashMap<>();
	private static final Map<Integer, Integer> config = new HashMap<>();
	private static boolean initialized;
	private static int nextHandle = 1, errorCode;

	private static synchronized boolean fail(int code) {
		errorCode = code;
		return false;
	}

	/**
	 * Ignores device, rate and flags, and succeeds even when already initialized, where BASS fails
	 * with an already-initialized error.
	 */
	public static synchronized boolean BASS_Init(int device, int freq, int flags) {
		initialized = true;
		errorCode = 0;
		return true;
	}

	public static synchronized boolean BASS_Free() {
		streams.clear();
		if (!initialized) return fail(ERROR_INIT);
		initialized = false;
		return true;
	}

	public static synchronized boolean BASS_SetConfig(int option, int value) {
		config.put(option, value);
		return true;
	}

	public static synchronized int BASS_GetConfig(int option) {
		return config.containsKey(option) ? config.get(option) : 0;
	}

	public static int BASS_GetVersion() {
		return 0x02040000;
	}

	public static synchronized boolean BASS_Stop() {
		return initialized || fail(ERROR_INIT);
	}

	public static synchronized int BASS_ErrorGetCode() {
		return errorCode;
	}

	/**
	 * Always fails here, so no add-on format is ever available, unlike BASS, which loads plug-ins.
	 */
	public static synchronized int BASS_PluginLoad(String file, int flags) {
		fail(ERROR_FILEOPEN);
		return 0;
	}

	public static synchronized boolean BASS_PluginFree(int handle) {
		return handle == 0 || fail(ERROR_HANDLE);
	}

	public static synchronized BASS_PLUGININFO BASS_PluginGetInfo(int handle) {
		fail(ERROR_HANDLE);
		return null;
	}

	/**
	 * Offset, length and flags are ignored: the whole file is always decoded to 16-bit PCM, even
	 * when BASS_SAMPLE_FLOAT asks for the float samples that BASS would give.
	 */
	public static synchronized int BASS_StreamCreateFile(String file, long offset, long length, int flags) {
		if (!initialized) {
			fail(ERROR_INIT);
			return 0;
		}
		Stream stream = new Stream();
		try {
			File source = new File(file);
			AudioFileFormat fileFormat = AudioSystem.getAudioFileFormat(source);
			AudioFileFormat.Type type = fileFormat.getType();
			AudioInputStream input = AudioSystem.getAudioInputStream(source);
			AudioFormat format = input.getFormat();
			// A coded file names its bitrate; PCM has the rate of its frames.
			Object bps = fileFormat.getProperty("bitrate");
			stream.kbps = (bps instanceof Integer ? (Integer) bps : format.getFrameRate() * format.getFrameSize() * 8) / 1000f;
			String encoding = format.getEncoding().toString();
			stream.freq = (int) format.getSampleRate();
			stream.chans = format.getChannels();
			if (type == AudioFileFormat.Type.WAVE)
				stream.ctype = format.getEncoding() == AudioFormat.Encoding.PCM_FLOAT ? BASS_CTYPE_STREAM_WAV_FLOAT : BASS_CTYPE_STREAM_WAV_PCM;
			else if (type == AudioFileFormat.Type.AIFF || type == AudioFileFormat.Type.AIFC)
				stream.ctype = BASS_CTYPE_STREAM_AIFF;
			else if (type == AudioFileFormat.Type.AU)
				stream.ctype = CTYPE_AU;
			else if (encoding.startsWith("MPEG"))
				stream.ctype = encoding.endsWith("L1") ? BASS_CTYPE_STREAM_MP1 : encoding.endsWith("L2") ? BASS_CTYPE_STREAM_MP2 : BASS_CTYPE_STREAM_MP3;
			else
				throw new UnsupportedAudioFileException(encoding);
			AudioFormat pcm = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, stream.freq, 16,
					stream.chans, stream.chans * 2, stream.freq, false);
			try (AudioInputStream decoded = AudioSystem.getAudioInputStream(pcm, input)) {
				stream.pcm = decoded.readAllBytes();
			}
		} catch (UnsupportedAudioFileException | IllegalArgumentException e) {
			fail(ERROR_FILEFORM);
			return 0;
		} catch (IOException e) {
			fail(ERROR_FILEOPEN);
			return 0;
		}
		int handle = nextHandle++;
		streams.put(handle, stream);
		errorCode = 0;
		return handle;
	}

	public static synchronized boolean BASS_StreamFree(int handle) {
		return streams.remove(handle) != null || fail(ERROR_HANDLE);
	}

	public static synchronized long BASS_ChannelGetLength(int handle, int mode) {
		Stream stream = streams.get(handle);
		if (stream == null) {
			fail(ERROR_HANDLE);
			return -1;
		}
		return stream.pcm.length;
	}

	public static synchronized double BASS_ChannelBytes2Seconds(int handle, long pos) {
		Stream stream = streams.get(handle);
		if (stream == null) {
			fail(ERROR_HANDLE);
			return -1;
		}
		return (double) pos / (stream.freq * stream.chans * 2);
	}

	public static synchronized boolean BASS_ChannelGetInfo(int handle, BASS_CHANNELINFO info) {
		Stream stream = streams.get(handle);
		if (stream == null) return fail(ERROR_HANDLE);
		info.freq = stream.freq;
		info.chans = stream.chans;
		info.ctype = stream.ctype;
		info.plugin = 0;
		return true;
	}

	/** Gives the stream's bitrate in kbps; no other attribute is known here. */
	public static synchronized boolean BASS_ChannelGetAttribute(int handle, int attrib, FloatValue value) {
		Stream stream = streams.get(handle);
		if (stream == null || attrib != BASS_ATTRIB_BITRATE) return fail(stream == null ? ERROR_HANDLE : ERROR_NOTAVAIL);
		value.value = stream.kbps;
		return true;
	}

	/** No stream here has tags. */
	public static synchronized Object BASS_ChannelGetTags(int handle, int tags) {
		fail(streams.containsKey(handle) ? ERROR_NOTAVAIL : ERROR_HANDLE);
		return null;
	}

	/** Writes up to length bytes at the start of buffer, leaving its position where it is. */
	public static synchronized int BASS_ChannelGetData(int handle, ByteBuffer buffer, int length) {
		Stream stream = streams.get(handle);
		if (stream == null) {
			fail(ERROR_HANDLE);
			return -1;
		}
		int count = Math.min(Math.min(length, buffer.capacity()), stream.pcm.length - stream.position);
		if (count <= 0) {
			fail(BASS_ERROR_ENDED);
			return -1;
		}
		ByteBuffer target = buffer.duplicate();
		target.clear();
		target.put(stream.pcm, stream.position, count);
		stream.position += count;
		return count;
	}
}
