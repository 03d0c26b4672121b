package com.akamai.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.akamai.android.analytics.AnalyticsPlugin;
import com.akamai.media.exceptions.BitrateNotSupportedException;
import com.akamai.media.hls.AkamaiHLSService;
import com.akamai.media.hls.HlsFixture;
import com.landato.liveplus.fragment.AdTechUtils;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.StandInServer;

/**
 * Job P2: the hardware player, refused by the licence, and behind it its handler answered by a
 * bound AkamaiHLSService.
 */
@RunWith(PlayerTestRunner.class)
public class HardwarePlayerTest {

	private final EventRecorder recorder = new EventRecorder();
	private HlsFixture stream;
	private VideoPlayerViewHardware player;

	@Before
	public void setUp() throws Exception {
		stream = new HlsFixture();
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		AkamaiHLSService service = Robolectric.buildService(AkamaiHLSService.class).create().get();
		shadowOf(host.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(host, AkamaiHLSService.class),
				service.onBind(new Intent()));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("rtsp://localhost:7655/hls_stream.mp4"), new ShadowMediaPlayer.MediaInfo(18000, 0));
		player = new VideoPlayerViewHardware(host);
		player.setEventsListener(recorder);
		player.setMediaAnalyticsConfigUrl("http://liveplus.landato.com/analytics.xml");
		idle(0);
	}

	private static void idle(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void waitFor(int event) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!recorder.events.contains(event)) {
			if (System.currentTimeMillis() > end)
				fail("no event " + event + " in " + recorder.events);
			idle(100);
			Thread.sleep(20);
		}
	}

	private void handle(int what, int arg1, int arg2) throws Exception {
		player.mMessenger.send(Message.obtain(null, what, arg1, arg2));
		idle(0);
	}

	/** What playUrl does once the licence lets it: the service is asked for the main playlist. */
	private void playBehindTheLicence(String playlist) throws Exception {
		Messenger service = (Messenger) AdTechUtils.getFieldValue(player, "mService");
		Message load = Message.obtain(null, AkamaiHLSService.MSG_LOAD_MAIN_PLAYLIST);
		load.getData().putString(AkamaiHLSService.HSL_SERVER_URL_KEY, HlsFixture.HOST + playlist);
		load.replyTo = player.mMessenger;
		service.send(load);
		waitFor(IPlayerEventsListener.PLAYER_EVENT_TYPE_START_PLAYING);
	}

	@Test
	public void licenceRefusesPlay() {
		player.playUrl(HlsFixture.HOST + "main.m3u8");
		assertEquals(Arrays.asList(IPlayerEventsListener.PLAYER_EVENT_TYPE_ERROR), recorder.events);
	}

	@Test
	public void playsThroughTheServiceWithSeekAndSwitch() throws Exception {
		stream.write("vod_low.m3u8", stream.playlist(0, 6, "vod_low", true, ""));
		player.setHLSStartingAlgorithm(VideoPlayerView.HLS_STARTING_ALGORITHM_AKAMAI);
		playBehindTheLicence("main.m3u8");
		MediaPlayer mediaPlayer = (MediaPlayer) AdTechUtils.getFieldValue(player, "mMediaPlayer");
		assertEquals(DataSource.toDataSource("rtsp://localhost:7655/hls_stream.mp4"), shadowOf(mediaPlayer).getDataSource());
		assertTrue(recorder.events.containsAll(Arrays.asList(IPlayerEventsListener.PLAYER_EVENT_TYPE_END_REBUFFERING,
				IPlayerEventsListener.PLAYER_EVENT_TYPE_START_PLAYING)));
		assertEquals(200000, player.getCurrentBitrate());
		assertEquals(36, player.getDuration());
		assertTrue(player.isPlaying());
		idle(2000);
		assertTrue(recorder.events.contains(IPlayerEventsListener.PLAYER_EVENT_TYPE_POSITION_UPDATE));

		recorder.events.clear();
		player.seek(13, 0);
		assertTrue(recorder.events.contains(IPlayerEventsListener.PLAYER_EVENT_TYPE_START_REBUFFERING));
		long end = System.currentTimeMillis() + 20000;
		while (!recorder.extended.contains("10:12:0") && System.currentTimeMillis() < end) {
			idle(100);
			Thread.sleep(20);
		}
		assertTrue(recorder.extended.toString(), recorder.extended.contains("10:12:0"));

		recorder.events.clear();
		player.switchBitrateUp();
		assertEquals(800000, player.getCurrentBitrate());
		waitFor(IPlayerEventsListener.PLAYER_EVENT_TYPE_SWITCH);
		AnalyticsPlugin analytics = (AnalyticsPlugin) AdTechUtils.getFieldValue(player, "mAnalyticsPlugin");
		assertTrue(analytics.calls.containsAll(Arrays.asList("handlePlay()", "handleBufferStart()", "handleBufferEnd()",
				"handleSeekStart(13000.0)", "handleSeekEnd(12000.0)", "handleSwitchedTo(800000)")));
	}
}
