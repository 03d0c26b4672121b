// Stand-in for the ad SDK, which no registry serves: keeps each rule: the behaviour that an event runs in a state, and the state it moves to.
package com.adtech.mobilesdk.publisher.vast.player;

import java.util.HashMap;
import java.util.Map;

public class VideoPlayerFSM {
	private final Map<VideoState, Map<VideoEvent, Runnable>> behaviors = new HashMap<VideoState, Map<VideoEvent, Runnable>>();
	private final Map<VideoState, Map<VideoEvent, VideoState>> transitions = new HashMap<VideoState, Map<VideoEvent, VideoState>>();

	public void addRule(VideoState from, VideoEvent event, VideoState to, Runnable behavior) {
		if (!behaviors.containsKey(from)) {
			behaviors.put(from, new HashMap<VideoEvent, Runnable>());
			transitions.put(from, new HashMap<VideoEvent, VideoState>());
		}
		behaviors.get(from).put(event, behavior);
		transitions.get(from).put(event, to);
	}
}
