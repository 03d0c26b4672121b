/*
 * Carries a reason code and the index of the refused variant along with the message, so a caller
 * can tell which bitrate failed and why.
 */
package com.akamai.media.exceptions;

/**
 * A bitrate that the device can't play: reason 0 for its video profile, 1 for its resolution.
 */
public class BitrateNotSupportedException extends Exception {

	private int reason;
	private int bitrateIndex;

	public BitrateNotSupportedException(String message, int reason, int bitrateIndex) {
		super(message);
		this.reason = reason;
		this.bitrateIndex = bitrateIndex;
	}

	public int getReason() {
		return reason;
	}

	public int getBitrateIndex() {
		return bitrateIndex;
	}
}
