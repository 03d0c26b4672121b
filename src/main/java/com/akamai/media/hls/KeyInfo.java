/*
 * Holds the key bytes and IV exactly as given; the arrays are stored and returned without copying,
 * so every holder shares them.
 */
package com.akamai.media.hls;

/**
 * An AES-128 key of a playlist, with its IV (null: the segment's media sequence is the IV).
 */
public class KeyInfo {

	private byte[] mKeyData;
	private byte[] mIV;

	public KeyInfo(byte[] keyData, byte[] iv) {
		mKeyData = keyData;
		mIV = iv;
	}

	public byte[] getKeyData() {
		return mKeyData;
	}

	public byte[] getIV() {
		return mIV;
	}
}
