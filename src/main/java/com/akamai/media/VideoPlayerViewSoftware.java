/*
 * Implements the player interface on a GLSurfaceView by passing nearly every call to a
 * PlayerRenderer, which the constructor installs as the view's GL renderer. That renderer owns
 * playback, seeking, bitrate switching and every statistic read back here. The view itself keeps
 * only the license state, checked through LicenseManager, and the fullscreen mode it was last
 * given. setLicense should come before playUrl. playUrl checks the stored license again and, if
 * the check fails, sends an error event to the listener from setEventsListener instead of playing.
 */
package com.akamai.media;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.akamai.utils.LicenseManager;
import com.akamai.utils.LogManager;

import java.util.Date;

/**
 * The software-decoding player: a GLSurfaceView whose PlayerRenderer drives the native engine.
 */
public class VideoPlayerViewSoftware extends GLSurfaceView implements VideoPlayerView {
	private static final String TAG = "Android SDK SW - VideoPlayerView";

	/**
	 * Owns all playback state; each query and setting below goes straight to it.
	 */
	private PlayerRenderer mRenderer;
	private LicenseManager mLicenseManager;
	/**
	 * The last non-null license given to setLicense, checked again by every playUrl.
	 */
	private String mLicense = "";
	/**
	 * Written by setLicense and playUrl and read by isLicenseExpired, so the license counts as
	 * expired until some check passes.
	 */
	private boolean mIsLicenseValid = false;
	/**
	 * Changed only by setFullScreenMode and reported back as given; the actual fullscreen state
	 * lives in the renderer.
	 */
	private int mFullscreenMode = FULLSCREEN_MODE_KEEP_ASPECT_RATIO;

	public VideoPlayerViewSoftware(Context context) {
		super(context);
		mLicenseManager = new LicenseManager(context);
		mRenderer = new PlayerRenderer(context);
		// setRenderer starts the GL thread and may be called only once per view, so one renderer
		// is made here and kept for the view's whole life.
		setRenderer(mRenderer);
	}

	@Override
	public void playUrl(String urlToPlay) {
		Log.d(TAG, "Android SDK " + VERSION + ". Url: " + urlToPlay);
		// The license is checked on every play, not only when it is set, so a license that no
		// longer passes blocks playback.
		mIsLicenseValid = mLicenseManager.checkLicense(mLicense);
		if (!mIsLicenseValid) {
			LogManager.error("AkamaiPlayer", "There was an error while checking the license");
			// The listener gets an error event, and the url never reaches the renderer.
			mRenderer.fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_ERROR);
			return;
		}
		mRenderer.playUrl(urlToPlay);
	}

	@Override
	public void onDestroy() {
		stop();
	}

	@Override
	public void setEventsListener(IPlayerEventsListener player) {
		// Renderer events, including the license error fired by playUrl, go to this listener, so
		// it should be set before playUrl.
		mRenderer.setEventsListener(player);
	}

	/**
	 * The engine picks its starting bitrate itself, by the algorithm of setHLSStartingAlgorithm.
	 */
	@Override
	public void setStartingBitrateIndex(int index) {
	}

	@Override
	public void stop() {
		mRenderer.stop();
	}

	@Override
	public boolean isFullScreen() {
		return mRenderer.isFullScreen();
	}

	@Override
	public void setFullScreen(boolean isFullScreen) {
		// toggleFullscreen flips the state, so it runs only when the request differs; run every
		// time, it would switch an already fullscreen view back out.
		if (isFullScreen != mRenderer.isFullScreen())
			mRenderer.toggleFullscreen();
	}

	@Override
	public void pause() {
		mRenderer.pause();
	}

	@Override
	public void resume() {
		mRenderer.resume();
	}

	@Override
	public int getPositionInDVR() {
		// The cast truncates the renderer's position to a whole number; getTimePosition returns
		// the same value.
		return (int) mRenderer.getTimePosition();
	}

	@Override
	public void seek(int time, int dvrOption) {
		mRenderer.seek(time, dvrOption);
	}

	@Override
	public void seekToLive() {
		mRenderer.seekToLive();
	}

	@Override
	public void setManualSwitching(boolean value) {
		mRenderer.setManualSwithing(value);
	}

	@Override
	public void switchBitrateUp() throws Exception {
		mRenderer.switchBitrateUp();
	}

	@Override
	public void switchBitrateDown() throws Exception {
		mRenderer.switchBitrateDown();
	}

	@Override
	public void setBitrateToPlay(int bitrate) throws Exception {
		mRenderer.setBitrateToPlay(bitrate);
	}

	@Override
	public boolean isPaused() {
		return mRenderer.isPaused();
	}

	@Override
	public boolean isPlaying() {
		return mRenderer.isPlaying();
	}

	@Override
	public boolean isFinished() {
		return mRenderer.isFinished();
	}

	@Override
	public boolean isError() {
		return mRenderer.isError();
	}

	@Override
	public boolean isLive() {
		return mRenderer.isLive();
	}

	@Override
	public boolean isSeeking() {
		return mRenderer.isSeeking();
	}

	@Override
	public int getTimePosition() {
		// The same truncated value as getPositionInDVR.
		return (int) mRenderer.getTimePosition();
	}

	@Override
	public long getDVRLength() {
		return mRenderer.getDVRLength();
	}

	@Override
	public int getDuration() {
		return mRenderer.getDuration();
	}

	@Override
	public Date getTimePositionAsDate() {
		return mRenderer.getTimePositionAsDate();
	}

	@Override
	public int getLastErrorCode() {
		return mRenderer.getLastErrorCode();
	}

	@Override
	public int getLastHttpErrorCode() {
		return mRenderer.getLastHttpErrorCode();
	}

	@Override
	public String getServerIp() {
		return mRenderer.getServerIp();
	}

	@Override
	public int getServerPort() {
		return mRenderer.getServerPort();
	}

	@Override
	public int getBitratesCount() {
		return mRenderer.getBitratesCount();
	}

	@Override
	public int getIndexByBitrate(int bitrateToFind) {
		return mRenderer.getIndexByBitrate(bitrateToFind);
	}

	@Override
	public int getBitrateByIndex(int index) {
		return mRenderer.getBitrateByIndex(index);
	}

	/**
	 * The software decoder plays every profile and resolution.
	 */
	@Override
	public Boolean isBitrateSupported(int bitrate) {
		// Accepts values from 0 up to one less than getBitratesCount. With 4 variants, 0 to 3 give
		// true, while 4 or -1 give false.
		return bitrate >= 0 && bitrate < getBitratesCount();
	}

	@Override
	public String getStreamsInfo() {
		return mRenderer.getStreamsInfo();
	}

	@Override
	public int getBitratesSwitchesUp() {
		return mRenderer.getBitratesSwitchesUp();
	}

	@Override
	public int getBitratesSwitchesDown() {
		return mRenderer.getBitratesSwitchesDown();
	}

	@Override
	public int getRebuffers() {
		return mRenderer.getRebuffers();
	}

	@Override
	public double getRebufferingTime() {
		return mRenderer.getRebufferingTime();
	}

	@Override
	public int getBufferingPercentage() {
		// The cast drops the fraction, so 99.9 is reported as 99.
		return (int) mRenderer.getBufferingPercentage();
	}

	@Override
	public long getBytesLoaded() {
		return mRenderer.getBytesLoaded();
	}

	@Override
	public long getCurrentBitrate() {
		return mRenderer.getCurrentBitrate();
	}

	@Override
	public String getProtocol() {
		return mRenderer.getProtocol();
	}

	@Override
	public int getVideoHeight() {
		return mRenderer.getVideoHeight();
	}

	@Override
	public int getVideoWidth() {
		return mRenderer.getVideoWidth();
	}

	@Override
	public long getFPS() {
		return mRenderer.getFPS();
	}

	@Override
	public double getEncodedFPS() {
		return mRenderer.getEncodedFPS();
	}

	@Override
	public long getAvgFPS() {
		return mRenderer.getAvgFPS();
	}

	@Override
	public int getLastMeasuredBandwidth() {
		return mRenderer.getLastMeasuredBandwidth();
	}

	@Override
	public boolean isAudioOnly() {
		return mRenderer.isAudioOnly();
	}

	@Override
	public void setVideoQuality(int videoQuality) {
		mRenderer.setVideoQuality(videoQuality);
	}

	@Override
	public void setRebufferingMode(int rebufferingMode) {
		mRenderer.setRebufferingMode(rebufferingMode);
	}

	@Override
	public void setRebufferingSize(int bufferSize) {
		mRenderer.setRebufferingSize(bufferSize);
	}

	@Override
	public void setUseBufferingWhenStarting(boolean useBufferingWhenStarting) {
		mRenderer.setUseBufferingWhenStarting(useBufferingWhenStarting);
	}

	@Override
	public void setUseMultiThread(boolean value) {
		mRenderer.setUseMultiThread(value);
	}

	@Override
	public void setDropFrames(boolean value) {
		mRenderer.setDropFrames(value);
	}

	@Override
	public void setLogEnabled(boolean bLog) {
		// Switches both the process-wide Java log, which LogManager gates, and the renderer's own
		// logging.
		LogManager.setLogEnabled(bLog);
		mRenderer.setLogEnabled(bLog);
	}

	@Override
	public void setNetSessionMode(int mode) {
		mRenderer.setNetSessionMode(mode);
	}

	/**
	 * The software decoder plays every resolution.
	 */
	@Override
	public void setAvoidIncompatibleVideoResolutions(boolean value) {
	}

	/**
	 * The software decoder plays every profile.
	 */
	@Override
	public void setAvoidIncompatibleVideoProfiles(boolean value) {
	}

	@Override
	public void setMaxBitrate(int maxBitrate) {
		mRenderer.setMaxBitrate(maxBitrate);
	}

	/**
	 * The debug report is the hardware player's.
	 */
	@Override
	public void setDebugingActive(Boolean bEnable) {
	}

	@Override
	public void setDebugUrl(String url) {
	}

	@Override
	public String getStreamUrl() {
		return mRenderer.getUrl();
	}

	@Override
	public void setHLSStartingAlgorithm(int algorithm) {
		mRenderer.setHLSStartingAlgorithm(algorithm);
	}

	@Override
	public void setDefaultAudioConfig(int sampleRate, int channelCount) {
		mRenderer.setDefaultAudioConfig(sampleRate, channelCount);
	}

	@Override
	public void setDisableDynamicAudioFeature(boolean disableDynamicAudioFeature) {
		mRenderer.setDisableDynamicAudioFeature(disableDynamicAudioFeature);
	}

	@Override
	public void setAdjustTimestamps(boolean adjustTimestamps) {
		mRenderer.setAdjustTimestamps(adjustTimestamps);
	}

	@Override
	public void setAvoidAudioOnlyStreams(boolean avoidAudioOnlyStreams) {
		mRenderer.setAvoidAudioOnlyStreams(avoidAudioOnlyStreams);
	}

	@Override
	public void setDropWrongTimestampPacketsMode(int mode) {
		mRenderer.setDropWrongTimestampPacketsMode(mode);
	}

	@Override
	public void setLicense(String license) {
		// A null license is ignored and keeps the previous one.
		if (license != null) {
			mLicense = license;
			// The result is kept for isLicenseExpired; playUrl checks again rather than relying on
			// it.
			mIsLicenseValid = mLicenseManager.checkLicense(license);
		}
	}

	@Override
	public String getLicensePackageName() {
		return mLicenseManager.getLicensePackageName();
	}

	@Override
	public boolean isLicenseExpired() {
		// Reflects only the latest check by setLicense or playUrl, and returns true before either
		// has run.
		return !mIsLicenseValid;
	}

	@Override
	public Date getLicenseExpirationDate() {
		return mLicenseManager.getLicenseExpirationDate();
	}

	@Override
	public String getVersionDescription() {
		// Joins this Java layer's version with the version the renderer reports for its native
		// component.
		return "Java Lib Version: " + VERSION + ". Native Lib Version: " + mRenderer.getNativeComponentVersion();
	}

	@Override
	public String about() {
		return "This software uses source code of FFmpeg licensed under the LGPLv3 and its source code can be downloaded from the following url: ";
	}

	@Override
	public void setMediaAnalyticsConfigUrl(String configUrl) {
		mRenderer.setMediaAnalyticsConfigUrl(configUrl);
	}

	@Override
	public void setMediaAnalyticsData(String key, String value) {
		mRenderer.setMediaAnalyticsData(key, value);
	}

	@Override
	public void setFullScreenMode(int fullscreenMode) {
		// The mode is stored first, so getFullScreenMode reports it even when the view was already
		// in the requested state.
		mFullscreenMode = fullscreenMode;
		// Every mode except FULLSCREEN_MODE_NONE, including keep aspect ratio, turns fullscreen
		// on; NONE turns it off.
		setFullScreen(fullscreenMode != FULLSCREEN_MODE_NONE);
	}

	@Override
	public int getFullScreenMode() {
		return mFullscreenMode;
	}
}
