package com.brinetec.aspect;

import android.content.Context;
import android.util.Log;

import com.un4seen.bass.BASS;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;

/**
 * Decodes a file through the BASS library
 */
public class BassStream {
	/**
	 * Path to file
	 */
	String path;
	/**
	 * Length of the stream in seconds
	 */
	Double lengthSeconds;

	Float bitrate;
	BASS.BASS_CHANNELINFO channelInfo;
	String contentType;
	/**
	 * initialize() sets this to 0 once BASS_Init succeeds, so streams are created without the
	 * float flag.
	 */
	int flags = BASS.BASS_SAMPLE_FLOAT;
	/**
	 * Buffer for decoded data
	 */
	ByteBuffer directBuffer;
	/**
	 * Stream handle
	 */
	int handle;

	/**
	 * Constructor
	 *
	 * @param context Current context
	 * @param decoder Decoder holding the file path
	 */
	@SuppressWarnings("unused")
	BassStream(Context context, AudioDecoder decoder) {
		path = decoder.path;
	}

	/**
	 * Getting the type's format by the stream type
	 *
	 * @param ctype  Type (BASS_CTYPE_XXX)
	 * @param plugin A plugin handle if the format belongs to a plugin
	 * @return format
	 */
	private String getFormatName(int ctype, int plugin) {
		// Plugin formats are checked first, and a plugin value of 0 skips them. The first matching
		// ctype wins.
		if (plugin != 0) {
			BASS.BASS_PLUGININFO pinfo = BASS.BASS_PluginGetInfo(plugin);

			for (int i = 0; i < pinfo.formatc; i++) {
				if (pinfo.formats[i].ctype == ctype) {
					return pinfo.formats[i].name;
				}
			}
		}

		if (ctype == BASS.BASS_CTYPE_STREAM_OGG) {
			return "Ogg Vorbis";
		} else if (ctype == BASS.BASS_CTYPE_STREAM_MP1) {
			return "MPEG layer 1";
		} else if (ctype == BASS.BASS_CTYPE_STREAM_MP2) {
			return "MPEG layer 2";
		} else if (ctype == BASS.BASS_CTYPE_STREAM_MP3) {
			return "MPEG layer 3";
		} else if (ctype == BASS.BASS_CTYPE_STREAM_AIFF) {
			return "Audio IFF";
		} else if (ctype == BASS.BASS_CTYPE_STREAM_WAV_PCM) {
			return "PCM Wave";
		} else if (ctype == BASS.BASS_CTYPE_STREAM_WAV_FLOAT) {
			return "Floating-point WAVE";
		} else if ((ctype & BASS.BASS_CTYPE_STREAM_WAV) != 0) {
			return "Wave";
		}

		return "?";
	}

	/**
	 * Builds a BASS error message; the result is not used
	 *
	 * @param errorMessage Error message prefix
	 */
	private void logError(String errorMessage) {
		String.format(Locale.ENGLISH,
				"%s\n(error code: %d)",
				errorMessage,
				BASS.BASS_ErrorGetCode());
	}

	/**
	 * Releases every plugin and the BASS instance, and with it any handle from this stream.
	 */
	void free() {
		BASS.BASS_PluginFree(0); // free all plugins
		BASS.BASS_Free();
	}

	/**
	 * Init device and plugins if needed
	 *
	 * @return Init was success
	 */
	boolean initialize(boolean checkDecode, boolean loadPlugins, boolean floatingPoint) {
		BASS.BASS_SetConfig(67, 0);
		BASS.BASS_SetConfig(58, floatingPoint ? 1 : 0);
		// Device 0 means no sound output, so streams are only decoded.
		if (BASS.BASS_Init(0, 44100, 0)) {
			BASS.BASS_GetConfig(54);
			flags = 0;
			String loadedPlugins = "";

			if (loadPlugins) {
				String[] pluginNames = {"libbass_aac.so",
						"libbass_ape.so",
						"libbass_mpc.so",
						"libbassalac.so",
						"libbassdsd.so",
						"libbassflac.so",
						"libbassopus.so",
						"libbasswv.so"};


				// Plugins that fail to load are skipped, and only loaded names are collected.
				for (String pluginName : pluginNames) {
					int pluginHandle = BASS.BASS_PluginLoad(pluginName, 0);

					if (pluginHandle != 0) {
						loadedPlugins += " " + pluginName;
					}
				}
			}
			if (checkDecode) {
				BASS.BASS_GetVersion();
			}

			// On a new object, handle is still 0.
			BASS.BASS_StreamFree(handle);

			handle = BASS.BASS_StreamCreateFile(path,
				0,
				0,
				flags | BASS.BASS_STREAM_DECODE);

			if (handle != 0) {
				if (checkDecode) {
					long streamLen = BASS.BASS_ChannelGetLength(handle, BASS.BASS_POS_BYTE);
					lengthSeconds = BASS.BASS_ChannelBytes2Seconds(handle, streamLen);

					channelInfo = new BASS.BASS_CHANNELINFO();
					BASS.BASS_ChannelGetInfo(handle, channelInfo);

					BASS.FloatValue bitrateValue = new BASS.FloatValue();
					BASS.BASS_ChannelGetAttribute(handle,
						BASS.BASS_ATTRIB_BITRATE,
						bitrateValue);
					bitrate = bitrateValue.value;

					if (channelInfo.ctype == 65545) {
						contentType = (String) BASS.BASS_ChannelGetTags(handle, 15);
					} else {
						contentType = getFormatName(channelInfo.ctype, channelInfo.plugin);
					}
					BASS.BASS_ChannelGetTags(handle, 5);
				}

				return true;
			} else {
				Log.e("BassStream", String.format(Locale.ENGLISH, "BASS can't decode the file: error code: %d", BASS.BASS_ErrorGetCode()));
			}
		} else {
			logError("BASS can't initialize device: ");
		}

		// Every failed path frees BASS before returning false.
		free();
		return false;
	}

	/**
	 * Returns up to length bytes: 4096 asked and 1000 read gives a 1000-byte array. At the end of
	 * the stream or on error, it frees BASS and returns an empty array.
	 */
	byte[] readPcm(int length) {
		directBuffer = ByteBuffer.allocateDirect(length);
		directBuffer.order(null);
		int readBytes = BASS.BASS_ChannelGetData(handle, directBuffer, length);

		if (readBytes < 0) {
			if (BASS.BASS_ErrorGetCode() != BASS.BASS_ERROR_ENDED) {
				logError("BASS Read Error: ");
			}
			free();
			return new byte[0];
		} else {
			byte[] result = new byte[length];
			directBuffer.get(result);
			return readBytes == length ? result : Arrays.copyOf(result, readBytes);
		}
	}

	void stop() {
		BASS.BASS_Stop();
	}
}
