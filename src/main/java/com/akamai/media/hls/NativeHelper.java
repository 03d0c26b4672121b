/*
 * Binds Java to native player functions; the constructor loads the android_playerV3 library, so an
 * instance has to be created before any native method is called.
 */
package com.akamai.media.hls;

public class NativeHelper {

	
	public NativeHelper() {
		System.loadLibrary ("android_playerV3");
	}


	public native int startServer(int port, long duration);
	public native int stopServer();
	public native int getBuffersInQueue();
	public native int processSegment(String segmentName, byte[] segmentBuffer, boolean forceProcessing);
	public native void forcePause();
	public native void forceResume();
    public native void setLogPath(String path);
    public native boolean isPlaybackFinished();
    public native int getCurrentPosition(PlayingSegmentInfo outInfo);
}
