/*
 * Holds one playlist entry: its URL, media sequence, key info and a metadata map from the parser
 * keyed by "resolution", "codecs", "bandwidth", "duration", "rangeStart" and "rangeSize". The
 * constructor parses resolution and codecs once into fields, while the other getters read the map
 * on every call. When both range values are present, getRangeHeader builds the HTTP Range for the
 * download and getUrlKey builds a URL that differs per byte range of one file.
 */
package com.akamai.media.hls;

import android.util.Log;

import com.akamai.utils.LogManager;

import java.util.Map;

public class MediaSegmentsInfo {

	private static final String   TAG               = "MediaSegmentsInfo";
	/**
	 * Values are expected as String for resolution, codecs and bandwidth, Float for duration and
	 * Long for the range keys; the casts in the getters rely on this.
	 */
	private Map<String, Object>   mMeta;
	private String                mUrl;
	private int                   mMediaSequence;
	private KeyInfo               mKeyInfo;
	private int                   mResolutionWidth;
	private int                   mResolutionHeight;
	private String                mProfile;
	private String                mLevel;
	private String                mVideoCodec;
	private String                mAudioCodec;

	MediaSegmentsInfo(Map<String, Object> meta, String url, int mediaSequence, KeyInfo keyInfo){
		mMeta = meta;
		mUrl = url;
		mMediaSequence = mediaSequence;
		mKeyInfo = keyInfo;
		
		// These defaults stand for "unknown" and stay whenever a tag is missing or fails to parse.
		mResolutionWidth = 0;
		mResolutionHeight = 0;
		mProfile = "";
		mLevel = "";
		mVideoCodec = "";
		mAudioCodec = "";
		
		parseResolutionTag();
		parseCodecTag();
	}
	
	
	public void printInfo() {

		LogManager.log(TAG, "Video Codec: " + mVideoCodec);
		LogManager.log(TAG, "Video Profile: " + mProfile + ". Level: " +  mLevel);
		LogManager.log(TAG, "Resolution: " + mResolutionWidth + "x" + mResolutionHeight);
		LogManager.log(TAG, "Audio Codec: " + mAudioCodec);
	}


	private void parseResolutionTag() {
		try
		{
			String resString = (String)mMeta.get("resolution");
			if (resString != null)
			{
				// "1280x720" gives 1280 and 720 and any further parts are ignored; with "1280xabc"
				// the width is set before the exception, so the height stays 0.
				String[] splittedRes = resString.split("x");
	
				if (splittedRes != null && splittedRes.length >= 2){
					mResolutionWidth = Integer.parseInt(splittedRes[0]);
					mResolutionHeight = Integer.parseInt(splittedRes[1]);
				}
			}
		}
		catch (Exception e)
		{
			LogManager.error(TAG, "Resolution value in m3u8 is invalid");
		}
		
	}


	private void parseCodecTag() {
		
		try
		{
			String strCodecs = (String)mMeta.get("codecs");
			if (strCodecs != null){
				// "avc1.4d001f, mp4a.40.2" yields two trimmed entries; each updates the video or
				// audio fields, and a later entry of the same kind overwrites an earlier one.
				String[] splittedCodecs = strCodecs.split(",");
				if (splittedCodecs != null)
				{
					for (int i = 0; i < splittedCodecs.length; i++)
						parseCodecInformation(splittedCodecs[i].trim());
				}
			}
		}
		catch (Exception e)
		{
			LogManager.error(TAG, "codec value in m3u8 is invalid");
		}
	}


	private void parseCodecInformation(String codec) {

		//VIDEO
		if (codec.startsWith("avc1.")){
			mVideoCodec = "AVC-H.264";
			if (codec.equals("avc1.42001e") || codec.equals("avc1.66.30"))
			{
				mProfile = "Baseline";
				mLevel = "3.0";
			}
			else if (codec.equals("avc1.42001f"))
			{
				mProfile = "Baseline";
				mLevel = "3.1";
			}
			else if (codec.equals("avc1.4d001e") || codec.equals("avc1.77.30"))
			{
				mProfile = "Main";
				mLevel = "3.0";
			}
			else if (codec.equals("avc1.4d001f"))
			{
				mProfile = "Main";
				mLevel = "3.1";
			}
		}
		
		//AUDIO
		else if (codec.startsWith("mp4a.")){
			// Checked in this order with contains, so "mp4a.40.29" also matches "40.2" and is
			// reported as AAC-LC.
			if (codec.contains("40.2")){
				mAudioCodec = "AAC-LC";
			}else if (codec.contains("40.5")){
				mAudioCodec = "HE-AAC";
			}else if (codec.contains("40.34")){
				mAudioCodec = "MP3";
			}
		}
	}
	
	
	
	public KeyInfo getKeyInfo() {
		return mKeyInfo;
	}
	
	public int getMediaSequence() {
		return mMediaSequence;
	}
	
	public String getUrl() {
		return mUrl;
	}
	
	public String getUrlKey() {
		// With rangeSize 1000 and rangeStart 500, "seg.ts" becomes "seg.ts?akSDKRange=1000-500",
		// size first; a URL already holding '?' after its first character gets '&' instead.
		Long rangeSize = (Long) mMeta.get("rangeSize");
		Long rangeStart = (Long) mMeta.get("rangeStart");
		String url = mUrl;
			
		if (rangeSize != null && rangeStart != null)
		{
			if (url.indexOf("?") > 0)
			{
				url += '&';
			}
			else
			{
				url += '?';
			}
			url += "akSDKRange=" + rangeSize + '-' + rangeStart;
		}
		return url;
	}	

	public String getRangeHeader() {
		Long rangeSize = (Long) mMeta.get("rangeSize");
		Long rangeStart = (Long) mMeta.get("rangeStart");
		String range = null;
		if (rangeSize != null && rangeStart != null){
			// The end byte is inclusive: start 500 and size 1000 give "bytes=500-1499"; if either
			// value is missing this returns null and loadFile sends no Range header.
			range = String.format("bytes=%d-%d", rangeStart, rangeStart + rangeSize - 1);
		}
		return range;
	}

	
	/**
	 * Gets the bandwidth of the segments as it was defined in the m3u8 file  
	 */
	public int getBandwidth() {
		// A missing bandwidth yields 1, while a value that does not parse yields 0.
		String bandWidthObject = "1";

		if (mMeta.get("bandwidth") != null) {
			bandWidthObject = (String) mMeta.get("bandwidth");
		}
		Integer bandWidth = 0;
		if (bandWidthObject != null){
			try
			{
				bandWidth = Integer.valueOf(bandWidthObject);
			}
			catch (Exception e)
			{
				Log.e(TAG, "Bandwidth value is invalid: " + bandWidthObject);
			}
		}
		else
		{
			Log.e(TAG, "Bandwidth value is missing");
		}
		
		return bandWidth;
	}
	
	/**
	 * Gets the duration of the segments as it was defined in the m3u8 file  
	 */
	public int getDuration() {
		int duration = 0;
		Float durationObject = (Float) mMeta.get("duration");

		if (durationObject != null) {
			// Truncates toward zero, so 9.97 seconds gives 9.
			duration = durationObject.intValue();
		}
		else
		{
			Log.e(TAG, "Duration value is missing");
		}
		
		return duration;
	}
	
	
	/**
	 * Get the Video codec in text format 
	 */
	public String getVideoCodec(){
		return mVideoCodec;
	}
	
	
	/**
	 * Get the audio codec in a text format.
	 */
	public String getAudioCodec(){
		return mAudioCodec;
	}
	
	/** 
	 * Get the Profile of that this video is encoded with, as the manifest contains it.
	 */
	public String getVideoCodecProfile(){
		return mProfile;
	}	
	
	
	/**
	 * Get the level that this video is encodes, as the manifest contains it.
	 */
	public String getVideoCodecLevel(){
		return mLevel;
	}
	
	
	/**
	 * Gets the width resolution of this segments of this play list
	 */
	public int getVideoResolutionWidth(){
		return mResolutionWidth;
	}
	
	
	/**
	 * Gets the height resolution of this segments of this play list
	 */
	public int getVideoResolutionHeight(){
		return mResolutionHeight;
	}
}
