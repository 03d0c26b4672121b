// Stand-in for the media analytics plugin, which no registry serves: it logs what it is told and keeps the list, and sends nothing.
package com.akamai.android.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Routes the constructor and every handler through record, which logs each formatted call at info
 * level and appends it; handleSessionInit reads only the callbacks' stream URL.
 */
public class AnalyticsPlugin {
	private static final String TAG = "AnalyticsPlugin";

	/**
	 * Every call, in order, as "name(arguments)".
	 */
	public final List<String> calls = new ArrayList<String>();

	public AnalyticsPlugin(Context context, String configUrl) {
		record("init(" + configUrl + ")");
	}

	private void record(String call) {
		Log.i(TAG, call);
		calls.add(call);
	}

	public void setData(String key, String value) {
		record("setData(" + key + "=" + value + ")");
	}

	public void handleSessionInit(PluginCallBacks callBacks, boolean isLive) {
		record("handleSessionInit(" + callBacks.streamURL() + ")");
	}

	public void handlePlay() {
		record("handlePlay()");
	}

	public void handlePlayEnd(String reason) {
		record("handlePlayEnd(" + reason + ")");
	}

	public void handleError(String error) {
		record("handleError(" + error + ")");
	}

	public void handleBufferStart() {
		record("handleBufferStart()");
	}

	public void handleBufferEnd() {
		record("handleBufferEnd()");
	}

	public void handleSwitchedTo(int bitrate) {
		record("handleSwitchedTo(" + bitrate + ")");
	}

	public void handlePause() {
		record("handlePause()");
	}

	public void handleResume(boolean isRebuffering) {
		record("handleResume(" + isRebuffering + ")");
	}

	public void handleSeekStart(float position) {
		record("handleSeekStart(" + position + ")");
	}

	public void handleSeekEnd(float position) {
		record("handleSeekEnd(" + position + ")");
	}

	public void handleFullScreen(boolean fullScreen) {
		record("handleFullScreen(" + fullScreen + ")");
	}
}
