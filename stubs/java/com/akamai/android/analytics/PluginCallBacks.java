// Stand-in for the media analytics plugin, which no registry serves.
package com.akamai.android.analytics;

public interface PluginCallBacks {
	boolean isPlaying();

	boolean isLive();

	String videoSize();

	String viewSize();

	String streamURL();

	float streamLength();

	float streamHeadPosition();

	String serverIP();

	float playBackRate();

	int droppedFrames();

	long bytesLoaded();

	float getFps();
}
