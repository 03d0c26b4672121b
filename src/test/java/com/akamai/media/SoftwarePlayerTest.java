/*
 * Checks the software player view's licence refusal. It then drives the renderer directly on the
 * application context, with no view or surface, drawing frames by hand and reading the events and
 * analytics calls each step produces.
 */
package com.akamai.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * Job P3: the software player, refused by the licence, and behind it its renderer on the engine
 * stand-in.
 */
@RunWith(PlayerTestRunner.class)
public class SoftwarePlayerTest {

	private final EventRecorder recorder = new EventRecorder();
	private PlayerRenderer renderer;

	@Before
	public void setUp() {
		renderer = new PlayerRenderer(RuntimeEnvironment.getApplication());
		renderer.setEventsListener(recorder);
		renderer.setMediaAnalyticsConfigUrl("http://liveplus.landato.com/analytics.xml");
	}

	/**
	 * Events after a command appear only once frames are drawn, so each check draws some first.
	 */
	private void frames(int count) {
		for (int i = 0; i < count; i++)
			renderer.onDrawFrame(null);
	}

	/**
	 * Clears the events after looking, so the next check sees only new ones.
	 */
	private boolean fired(int event) {
		boolean fired = recorder.events.contains(event);
		recorder.events.clear();
		return fired;
	}

	@Test
	public void licenceRefusesPlay() {
		VideoPlayerViewSoftware player = new VideoPlayerViewSoftware(RuntimeEnvironment.getApplication());
		player.setEventsListener(recorder);
		player.playUrl("http://media.liveplus.landato.com/main.m3u8");
		assertEquals(Arrays.asList(IPlayerEventsListener.PLAYER_EVENT_TYPE_ERROR), recorder.events);
		// The refusal also leaves the licence marked expired and nothing playing.
		assertTrue(player.isLicenseExpired());
		assertFalse(player.isPlaying());
	}

	@Test
	public void rendererEventsFollowTheEngine() {
		renderer.playUrl("http://media.liveplus.landato.com/main.m3u8");
		// playUrl alone raises nothing; loading and the size change come with the surface size.
		assertTrue(recorder.events.isEmpty());
		renderer.onSurfaceChanged(null, 640, 360);
		assertEquals(Arrays.asList(IPlayerEventsListener.PLAYER_EVENT_TYPE_LOADING, IPlayerEventsListener.PLAYER_EVENT_TYPE_SIZE_CHANGE), recorder.events);
		recorder.events.clear();

		frames(1);
		assertEquals(Arrays.asList(IPlayerEventsListener.PLAYER_EVENT_TYPE_START_PLAYING), recorder.events);
		recorder.events.clear();
		renderer.seek(30, 0);
		frames(15);
		assertTrue(fired(IPlayerEventsListener.PLAYER_EVENT_TYPE_POSITION_UPDATE));

		renderer.pause();
		// A second pause keeps the renderer paused, and the next frame reports a rebuffering
		// start.
		renderer.pause();
		assertTrue(renderer.isPaused());
		frames(1);
		assertTrue(fired(IPlayerEventsListener.PLAYER_EVENT_TYPE_START_REBUFFERING));
		renderer.resume();
		frames(1);
		assertTrue(fired(IPlayerEventsListener.PLAYER_EVENT_TYPE_END_REBUFFERING));

		renderer.setBitrateToPlay(800000);
		frames(1);
		assertTrue(fired(IPlayerEventsListener.PLAYER_EVENT_TYPE_SWITCH));

		renderer.stop();
		frames(1);
		assertTrue(fired(IPlayerEventsListener.PLAYER_EVENT_TYPE_FINISHED));
		// stop also resets the URL to an empty string, and one frame later FINISHED is raised.
		assertEquals("", renderer.getUrl());

		renderer.playUrl("rtmp://media.liveplus.landato.com/live");
		// An rtmp URL loads and then errors within two frames, which analytics logs as
		// Stream_Not_Found.
		frames(2);
		assertEquals(Arrays.asList(IPlayerEventsListener.PLAYER_EVENT_TYPE_LOADING, IPlayerEventsListener.PLAYER_EVENT_TYPE_ERROR), recorder.events);

		// An order-free check over the whole run; the delivery type here is O, where the live
		// hardware case gives L.
		assertTrue(renderer.mAnalyticsPlugin.calls.containsAll(Arrays.asList("handlePlay()", "handlePause()", "handleResume(false)",
				"handleBufferStart()", "handleBufferEnd()", "handleSwitchedTo(800000)", "handlePlayEnd(Application_Close)",
				"handlePlayEnd(Play_End_Detected)", "handleError(Stream_Not_Found)", "setData(deliveryType=O)")));
	}
}
