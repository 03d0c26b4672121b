/*
 * Creates a streaming 16-bit stereo AudioTrack at 44.1 kHz, the output that the software engine's
 * decoded sound is written into.
 */
package com.akamai.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * The audio output that the software engine plays its decoded sound into.
 */
public class AudioController {

	private static final int SAMPLE_RATE = 44100;

	private AudioTrack mAudioTrack;

	public void InitializeAudioInterface() {
		// The buffer is the platform minimum for this format, but never under 4096 bytes. Math.max
		// also replaces the negative error code that getMinBufferSize returns for an unsupported
		// format.
		int bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(bufferSize, 4096), AudioTrack.MODE_STREAM);
	}
}
