/*
 * Hosts a video player container in automatic mode and plays the url from the starting intent. It
 * prints player details and every event the player reports to standard output. The activity is its
 * own events listener, so it is registered on the player before playback starts, and playback is
 * stopped when the activity is destroyed.
 */
package com.akamai.media.example;

import android.app.Activity;
import android.os.Bundle;

import com.akamai.media.IPlayerEventsListener;
import com.akamai.media.VideoPlayerContainer;
import com.akamai.media.VideoPlayerView;

/**
 * The player library's example: an activity that hosts the player container and plays the url it
 * is given, printing every player event.
 */
public class PlayerExampleActivity extends Activity implements IPlayerEventsListener {
	/**
	 * Key of the intent extra read in onCreate; without it, getStringExtra gives null and that
	 * null goes to playUrl.
	 */
	public static final String EXTRA_URL = "url";

	private VideoPlayerContainer container;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		container = new VideoPlayerContainer(this);
		container.setMode(VideoPlayerContainer.MODE_AUTOMATIC);
		setContentView(container);
		VideoPlayerView player = container.getVideoPlayer();
		// Registered before playUrl, so events raised while the url starts already reach
		// onPlayerEvent.
		player.setEventsListener(this);
		player.setMediaAnalyticsConfigUrl("http://liveplus.landato.com/analytics.xml");
		System.out.println("player: " + player.getClass().getSimpleName() + ", " + player.getVersionDescription());
		player.playUrl(getIntent().getStringExtra(EXTRA_URL));
		// Read right after playUrl returns, so it shows the player's state at that moment.
		System.out.println("licence expired: " + player.isLicenseExpired() + ", last error: " + player.getLastErrorCode());
	}

	@Override
	protected void onDestroy() {
		container.getVideoPlayer().stop();
		super.onDestroy();
	}

	public void onPlayerEvent(int value) {
		// Only PLAYER_EVENT_TYPE_ERROR, a constant inherited from the listener interface, gets the
		// extra tag.
		System.out.println("player event: " + value + (value == PLAYER_EVENT_TYPE_ERROR ? " (error)" : ""));
	}

	public void onPlayerExtendedEvent(int id, int value1, int value2) {
		System.out.println("player extended event: " + id + " " + value1 + " " + value2);
	}
}
