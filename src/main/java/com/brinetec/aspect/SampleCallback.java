package com.brinetec.aspect;

/**
 * Receives decoded samples
 */
public interface SampleCallback {
	/**
	 * Called with a block of decoded samples as floats.
	 */
	void onSamples(float[] samples);
}
