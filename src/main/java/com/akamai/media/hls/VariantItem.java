/*
 * Describes one stream variant by bitrate, size and codecs. Variants sort by bitrate and can be
 * passed through a Parcel between Android components.
 */
package com.akamai.media.hls;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One variant of a main playlist. Sorts by bitrate, low to high; prints its bitrate in Kbps.
 */
public class VariantItem implements Parcelable, Comparable<VariantItem> {

	private int mBitrate;
	private int mWidth;
	private int mHeight;
	private String mVideoCodec;
	private String mVideoProfile;
	private String mAudioCodec;

	public VariantItem(int bitrate, int width, int height, String videoCodec, String videoProfile, String audioCodec) {
		mBitrate = bitrate;
		mWidth = width;
		mHeight = height;
		mVideoCodec = videoCodec;
		mVideoProfile = videoProfile;
		mAudioCodec = audioCodec;
	}

	public int getBitrate() {
		return mBitrate;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	public String getVideoCodec() {
		return mVideoCodec;
	}

	public String getVideoProfile() {
		return mVideoProfile;
	}

	@Override
	public int compareTo(VariantItem another) {
		// An explicit three-way comparison is used instead of subtraction, which could overflow.
		// Equal bitrates give 0, so a stable sort such as Collections.sort keeps same-bitrate
		// variants in their previous order.
		return mBitrate < another.mBitrate ? -1 : (mBitrate == another.mBitrate ? 0 : 1);
	}

	@Override
	public String toString() {
		// Integer division drops the remainder: 1499999 prints as 1499.
		return String.valueOf(mBitrate / 1000);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mBitrate);
		dest.writeInt(mWidth);
		dest.writeInt(mHeight);
		dest.writeString(mVideoCodec);
		dest.writeString(mVideoProfile);
		dest.writeString(mAudioCodec);
	}

	public static final Parcelable.Creator<VariantItem> CREATOR = new Parcelable.Creator<VariantItem>() {
		public VariantItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so these reads match the write order in
			// writeToParcel: bitrate, width, height, then the three strings. Reordering either
			// side scrambles every field after the change.
			return new VariantItem(in.readInt(), in.readInt(), in.readInt(), in.readString(), in.readString(), in.readString());
		}

		public VariantItem[] newArray(int size) {
			return new VariantItem[size];
		}
	};
}
