/*
 * Declares the public player API that VideoPlayerContainer creates and returns, in both its
 * software and hardware forms, along with the option constants callers pass to it. These cover
 * error codes, fullscreen modes, NetSession modes, video quality, rebuffering mode, the HLS
 * starting algorithm and when packets with wrong timestamps are dropped. The methods cover
 * lifecycle hooks, playback control, seeking, bitrate switching, statistics, engine tuning,
 * licensing, version text and media analytics.
 */
package com.akamai.media;

import java.util.Date;

public interface VideoPlayerView {
	
	/**
	 * PlayerRenderer puts this value in the user agent it hands to the native engine.
	 */
	public static final String VERSION = "3.2";
	
	public static final int ERROR_SUCCESS = 0;
    public static final int ERROR_NETWORK_UNAVAILABLE = 1;
    public static final int ERROR_NETWORK_RESOURCE_DONT_EXIST = 2;
    public static final int ERROR_NETWORK_SECURITY_ISSUE = 3;
    public static final int ERROR_FORMAT_UNKNOWN = 4;	
    public static final int ERROR_RESOURCES_ISSUE = 5;
    
    /**
     * These modes start at 1, so 0 is not one of them.
     */
    public static final int FULLSCREEN_MODE_NONE = 1;
	public static final int FULLSCREEN_MODE_KEEP_ASPECT_RATIO = 2;
	public static final int FULLSCREEN_MODE_TOTAL = 3;
	
	public static final int NETSESSION_MODE_DISABLED = 0;
	public static final int NETSESSION_MODE_ALLOWED = 1;
	public static final int NETSESSION_MODE_REQUIRED = 2;

	public static final int MEDIA_VIDEO_QUALITY_LOW = 0;
	public static final int MEDIA_VIDEO_QUALITY_MEDIUM = 1;
	public static final int MEDIA_VIDEO_QUALITY_HIGH = 2;
	public static final int MEDIA_VIDEO_QUALITY_AUTO = 3;
	
	/**
	 * Values for setRebufferingMode.
	 */
	public static final int MEDIA_REBUFFERING_MODE_MANUAL = 0;
	public static final int MEDIA_REBUFFERING_MODE_AUTOMATIC = 1;
	
	public static final int HLS_STARTING_ALGORITHM_AKAMAI = 0;
	public static final int HLS_STARTING_ALGORITHM_APPLE = 1;
	
	/**
	 * Values for setDropWrongTimestampPacketsMode, ranging from never, through on-demand streams
	 * only, to always.
	 */
	public static final int DROP_WRONG_TIMESTAMP_PACKETS_NEVER = 0;
	public static final int DROP_WRONG_TIMESTAMP_PACKETS_ONLY_VOD = 1;
	public static final int DROP_WRONG_TIMESTAMP_PACKETS_ALWAYS = 2;
	
	void onPause();
	void onResume();
	void onDestroy();

	//Stream related methods
	void setEventsListener(IPlayerEventsListener player);
	void playUrl(String urlToPlay);
	void setStartingBitrateIndex(int index);
	void stop();
	boolean isFullScreen();
	void setFullScreen(boolean isFullScreen);
	void pause();
	void resume();
	int getPositionInDVR();
	void seek(int time, int dvrOption);
	void seekToLive();
	void setManualSwitching(boolean value);
	/**
	 * The three bitrate-control methods declare Exception, so callers must catch or declare it.
	 */
	void switchBitrateUp() throws Exception;
	void switchBitrateDown() throws Exception;
	void setBitrateToPlay(int bitrate) throws Exception;
	boolean isPaused();
	boolean isPlaying();
	boolean isFinished();
	boolean isError();
	boolean isLive();
	boolean isSeeking();
	/**
	 * Returns an int, while PlayerRenderer's native position is a double.
	 */
	int getTimePosition();
	long getDVRLength();
	int getDuration();
	Date getTimePositionAsDate();
	
	//Information methods
	int getLastErrorCode();
	int getLastHttpErrorCode();
	String getServerIp();
	int getServerPort();
	
	int getBitratesCount();
	int getIndexByBitrate(int bitrateToFind);
	int getBitrateByIndex(int index);
	
	/**
	 * Returns a boxed Boolean rather than a primitive.
	 */
	Boolean isBitrateSupported(int bitrate);
	
	String getStreamsInfo();
	int getBitratesSwitchesUp();
	int getBitratesSwitchesDown();
	int getRebuffers();
	double getRebufferingTime();
	/**
	 * Returns an int, while PlayerRenderer's native value is a double.
	 */
	int getBufferingPercentage();
	long getBytesLoaded();
	long getCurrentBitrate();
	String getProtocol();
	int getVideoHeight();
	int getVideoWidth();
	
	long getFPS();
	double getEncodedFPS();
	long getAvgFPS();
	int getLastMeasuredBandwidth();
	boolean isAudioOnly();
	
	//Aplication related methods
	void setVideoQuality(int videoQuality);
	void setRebufferingMode(int rebufferingMode);
	void setRebufferingSize(int bufferSize);
	void setUseBufferingWhenStarting(boolean useBufferingWhenStarting);
	void setUseMultiThread(boolean value);
	void setDropFrames(boolean value);
	void setLogEnabled(boolean bLog);
	void setNetSessionMode(int mode);
	void setAvoidIncompatibleVideoResolutions(boolean value);
	void setAvoidIncompatibleVideoProfiles(boolean value);
	/**
	 * Takes an int, while PlayerRenderer's native setMaxBitrate takes a long.
	 */
	void setMaxBitrate(int maxBitrate);
	void setDebugingActive(Boolean bEnable);
	void setDebugUrl(String url);
	String getStreamUrl();
	void setHLSStartingAlgorithm(int algorithm);
	void setDefaultAudioConfig(int sampleRate, int channelCount);
	void setDisableDynamicAudioFeature(boolean disableDynamicAudioFeature);
	void setAdjustTimestamps(boolean adjustTimestamps);
	void setAvoidAudioOnlyStreams(boolean avoidAudioOnlyStreams);
	void setDropWrongTimestampPacketsMode(int mode);
	
	//all the methods for Licensing
	void setLicense(String licenseIn);
	String getLicensePackageName();
	boolean isLicenseExpired();
	Date getLicenseExpirationDate();
	
	//Version related methods
	String getVersionDescription();
	String about();
		
	/**
	 * In PlayerRenderer, setting the config URL creates the analytics plugin, and data set before
	 * that is dropped.
	 */
	void setMediaAnalyticsConfigUrl(String configUrl);
	void setMediaAnalyticsData(String key, String value);
	
	void setFullScreenMode(int fullscreenMode);
	int getFullScreenMode();
}
