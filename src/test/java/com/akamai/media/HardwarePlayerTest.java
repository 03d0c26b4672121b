/*
 * Drives the hardware player under Robolectric, both through its public calls and by sending
 * messages straight into its messenger as its bound HLS service would. setUp wires a freshly
 * created service into the player's bind and lets the shadow media player accept one RTSP source.
 * Main-looper time only advances through idle, and waitFor polls recorded events so the service's
 * threads can catch up. Reflection reads the private service messenger, media player and analytics
 * plugin.
 */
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
import android.provider.Settings;

import com.akamai.android.analytics.AnalyticsPlugin;
import com.akamai.media.exceptions.BitrateNotSupportedException;
import com.akamai.media.hls.AkamaiHLSService;
import com.akamai.media.hls.HlsFixture;
import com.akamai.media.hls.VariantItem;
import com.landato.liveplus.fragment.AdTechUtils;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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
		AkamaiHLSService service = Robolectric.buildService(AkamaiHLSService.class).create().get();
		// A bind by the player to this component is answered with this service's binder.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(RuntimeEnvironment.getApplication(), AkamaiHLSService.class),
				service.onBind(new Intent()));
		// The shadow media player needs media info for a source before accepting it: 18000 ms
		// long, prepared with no delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("rtsp://localhost:7655/hls_stream.mp4"), new ShadowMediaPlayer.MediaInfo(18000, 0));
		player = newPlayer();
		player.setEventsListener(recorder);
		player.setMediaAnalyticsConfigUrl("http://liveplus.landato.com/analytics.xml");
		idle(0);
	}

	/** A player in an activity's layout, as a host has it. */
	private static VideoPlayerViewHardware newPlayer() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		VideoPlayerViewHardware player = new VideoPlayerViewHardware(host);
		host.setContentView(player);
		idle(0);
		return player;
	}

	private static void idle(int millis) {
		// The main looper runs only when told: this advances its clock by millis and runs every
		// task due by then; 0 runs just the tasks already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void waitFor(int event) throws InterruptedException {
		// Gives up after 20 s of wall time; each round advances looper time by 100 ms and sleeps
		// 20 ms of real time so the service's threads can progress.
		long end = System.currentTimeMillis() + 20000;
		while (!recorder.events.contains(event)) {
			if (System.currentTimeMillis() > end)
				fail("no event " + event + " in " + recorder.events);
			idle(100);
			Thread.sleep(20);
		}
	}

	private void handle(int what, int arg1, int arg2) throws Exception {
		// idle(0) runs the player's handler for the message, so its effect is visible on return.
		player.mMessenger.send(Message.obtain(null, what, arg1, arg2));
		idle(0);
	}

	/** What playUrl does once the licence lets it: the service is asked for the main playlist. */
	private void playBehindTheLicence(String playlist) throws Exception {
		// Talks to the service messenger directly, skipping the licence check in playUrl; replyTo
		// routes the service's answers to the player.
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
		stream.write("vod_high.m3u8", stream.playlist(0, 6, "vod_high", true, ""));
		player.setHLSStartingAlgorithm(VideoPlayerView.HLS_STARTING_ALGORITHM_AKAMAI);
		playBehindTheLicence("main.m3u8");
		MediaPlayer mediaPlayer = (MediaPlayer) AdTechUtils.getFieldValue(player, "mMediaPlayer");
		// The media player is handed the local RTSP source registered in setUp, not the playlist
		// URL.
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
		// The rebuffering start is recorded before seek returns, with no looper time passing.
		assertTrue(recorder.events.contains(IPlayerEventsListener.PLAYER_EVENT_TYPE_START_REBUFFERING));
		long end = System.currentTimeMillis() + 20000;
		// Extended event 10 with 12 shows that the seek to 13 s landed at 12 s, matching
		// handleSeekStart(13000.0) and handleSeekEnd(12000.0) below; waitFor watches only plain
		// events, hence this loop.
		while (!recorder.extended.contains("10:12:0") && System.currentTimeMillis() < end) {
			idle(100);
			Thread.sleep(20);
		}
		assertTrue(recorder.extended.toString(), recorder.extended.contains("10:12:0"));

		recorder.events.clear();
		player.switchBitrateUp();
		// The bitrate moves from 200000 to 800000 as soon as the switch is asked, before the
		// SWITCH event arrives.
		assertEquals(800000, player.getCurrentBitrate());
		waitFor(IPlayerEventsListener.PLAYER_EVENT_TYPE_SWITCH);
		AnalyticsPlugin analytics = (AnalyticsPlugin) AdTechUtils.getFieldValue(player, "mAnalyticsPlugin");
		assertTrue(analytics.calls.containsAll(Arrays.asList("handlePlay()", "handleBufferStart()", "handleBufferEnd()",
				"handleSeekStart(13000.0)", "handleSeekEnd(12000.0)", "handleSwitchedTo(800000)")));
	}

	/**
	 * Playlist order, indices 0 to 4: Main variants at 450000 and 800000, Baseline ones at 150000
	 * and 250000, and a second 800000 variant with an empty profile, so two variants share a
	 * bitrate.
	 */
	private static final VariantItem[] VARIANTS = { new VariantItem(450000, 1280, 720, "AVC-H.264", "Main", "AAC-LC"),
			new VariantItem(150000, 416, 234, "AVC-H.264", "Baseline", "AAC-LC"), new VariantItem(800000, 1920, 1080, "AVC-H.264", "Main", "AAC-LC"),
			new VariantItem(250000, 640, 360, "AVC-H.264", "Baseline", "AAC-LC"), new VariantItem(800000, 1920, 1080, "AVC-H.264", "", "AAC-LC") };

	/** The service's answer with the playlist's variants, in playlist order; gives the bitrate the player starts at. */
	private long startWith(VariantItem... variants) throws Exception {
		Message loaded = Message.obtain(null, AkamaiHLSService.MSG_MAIN_PLAYLIST_IS_LOADED, AkamaiHLSService.NO_ERROR, 0);
		// A clone per call, so nothing a player does to the array it gets reaches VARIANTS.
		loaded.getData().putParcelableArray("Bandwidths", variants.clone());
		player.mMessenger.send(loaded);
		idle(0);
		return player.getCurrentBitrate();
	}

	@Test
	public void startingBitrateChoice() throws Exception {
		// One player throughout, so each setting adds to the ones before. The default start is
		// 450000, and avoiding incompatible profiles alone changes nothing. The other starting
		// algorithm then gives 250000, a 200000 cap gives 150000, and starting index 2 gives
		// 250000. Allowing all profiles again gives 450000.
		assertEquals(450000, startWith(VARIANTS));
		player.setAvoidIncompatibleVideoProfiles(true);
		assertEquals(450000, startWith(VARIANTS));
		player.setHLSStartingAlgorithm(VideoPlayerView.HLS_STARTING_ALGORITHM_AKAMAI);
		assertEquals(250000, startWith(VARIANTS));
		player.setMaxBitrate(200000);
		assertEquals(150000, startWith(VARIANTS));
		player.setStartingBitrateIndex(2);
		assertEquals(250000, startWith(VARIANTS));
		player.setAvoidIncompatibleVideoProfiles(false);
		assertEquals(450000, startWith(VARIANTS));
	}

	@Test
	public void switchesSkipEqualBitratesAndProtectedOnesThrow() throws Exception {
		player.setStartingBitrateIndex(1);
		assertEquals(250000, startWith(VARIANTS));
		player.switchBitrateUp();
		assertEquals(450000, player.getCurrentBitrate());

		// Each case takes a fresh player without the recorder, so no setting carries over and only
		// bitrates are checked.
		player = newPlayer();
		player.setStartingBitrateIndex(4);
		startWith(VARIANTS);
		// From index 4, an 800000 variant, a down switch ends at 450000, not at the other 800000
		// one.
		player.switchBitrateDown();
		assertEquals(450000, player.getCurrentBitrate());

		player = newPlayer();
		player.setStartingBitrateIndex(3);
		startWith(VARIANTS);
		player.switchBitrateUp();
		// An up switch from index 3 ends at 800000, and getIndexByBitrate answers 4 for that
		// bitrate.
		assertEquals(800000, player.getCurrentBitrate());
		assertEquals(4, player.getIndexByBitrate(800000));

		player = newPlayer();
		player.setStartingBitrateIndex(0);
		player.setAvoidIncompatibleVideoProfiles(true);
		player.setAvoidIncompatibleVideoResolutions(true);
		startWith(VARIANTS);
		try {
			// Index 2 is refused with reason 0 and index 4 with reason 1, the profile and
			// screen-size refusals the fail messages name.
			player.setBitrateToPlay(2);
			fail("Main profile played");
		} catch (BitrateNotSupportedException e) {
			assertEquals(0, e.getReason());
		}
		try {
			player.setBitrateToPlay(4);
			fail("too large for the screen");
		} catch (BitrateNotSupportedException e) {
			assertEquals(1, e.getReason());
			assertEquals(4, e.getBitrateIndex());
		}
		// After a video size report of 1920 by 1080, index 1 plays at 250000.
		player.onVideoSizeChanged(null, 1920, 1080);
		player.setBitrateToPlay(1);
		assertEquals(250000, player.getCurrentBitrate());
	}

	@Test
	public void liveCompletionRecoversAndAFailedRestartAfterASeekIsAnError() throws Exception {
		playBehindTheLicence("live.m3u8");
		MediaPlayer mediaPlayer = (MediaPlayer) AdTechUtils.getFieldValue(player, "mMediaPlayer");
		// A completion on a live stream is recovered from rather than finished: a SWITCH follows,
		// and analytics gets delivery type L.
		shadowOf(mediaPlayer).invokeCompletionListener();
		waitFor(IPlayerEventsListener.PLAYER_EVENT_TYPE_SWITCH);
		AnalyticsPlugin analytics = (AnalyticsPlugin) AdTechUtils.getFieldValue(player, "mAnalyticsPlugin");
		assertTrue(analytics.calls.contains("setData(deliveryType=L)"));

		// From here, setDataSource on that RTSP source throws IOException, so the restart after
		// the seek fails with error code 5.
		ShadowMediaPlayer.addException(DataSource.toDataSource("rtsp://localhost:7655/hls_stream.mp4"), new IOException("gone"));
		player.seek(0, 0);
		waitFor(IPlayerEventsListener.PLAYER_EVENT_TYPE_ERROR);
		assertEquals(5, player.getLastErrorCode());
	}

	@Test
	public void httpCodesMapToErrorCodes() throws Exception {
		// Pairs of an HTTP status sent with a main playlist load error and the error code
		// expected: 403 gives 3, 404 and 503 give 2, 302 and 0 give 1; the status itself is kept
		// as the last HTTP error code.
		int[][] codes = { { 403, 3 }, { 404, 2 }, { 503, 2 }, { 302, 1 }, { 0, 1 } };
		for (int[] code : codes) {
			handle(AkamaiHLSService.MSG_MAIN_PLAYLIST_IS_LOADED, AkamaiHLSService.MAIN_PLAYLIST_LOAD_ERROR, code[0]);
			assertEquals(code[1], player.getLastErrorCode());
			assertEquals(code[0], player.getLastHttpErrorCode());
		}
		// A stream error reported with the play start maps to ERROR_FORMAT_UNKNOWN even with
		// status 200.
		handle(AkamaiHLSService.MSG_PLAY_IS_STARTED, AkamaiHLSService.STREAM_RESULT_IS_ERROR, 200);
		assertEquals(VideoPlayerView.ERROR_FORMAT_UNKNOWN, player.getLastErrorCode());
	}

	@Test
	public void bandwidthReportsAreEstimatedInBitsPerSecond() throws Exception {
		startWith(VARIANTS);
		// Reports arrive in thousands and leave in bits per second. 500 gives 500000, then 300
		// gives 400000, the mean of 500000 and 300000, which is also the last measured bandwidth.
		// The third values are 2, then 1.
		handle(AkamaiHLSService.MSG_BANDWIDTH_INFO, 500, 0);
		handle(AkamaiHLSService.MSG_BANDWIDTH_INFO, 300, 0);
		assertEquals(Arrays.asList("9:500000:2", "9:400000:1"), recorder.extended);
		assertEquals(400000, player.getLastMeasuredBandwidth());
	}

	@Test
	public void rebufferingFollowsTheQueuedSegmentReports() throws Exception {
		playBehindTheLicence("main.m3u8");
		recorder.events.clear();
		// A segment report with 10 in arg2 and a download position of 3 in its data starts
		// rebuffering.
		Message empty = Message.obtain(null, AkamaiHLSService.MSG_QUEUED_SEGMENTS, 0, 10);
		empty.getData().putInt(AkamaiHLSService.BUFFERS_TO_DOWNLOAD_POSITION_KEY, 3);
		player.mMessenger.send(empty);
		idle(0);
		assertEquals(Arrays.asList(IPlayerEventsListener.PLAYER_EVENT_TYPE_START_REBUFFERING), recorder.events);
		// 13 keeps the rebuffering on without a new event, and 14 ends it, counted as one
		// rebuffer; these later reports carry no download position.
		handle(AkamaiHLSService.MSG_QUEUED_SEGMENTS, 0, 13);
		assertEquals(1, recorder.events.size());
		handle(AkamaiHLSService.MSG_QUEUED_SEGMENTS, 0, 14);
		assertEquals(IPlayerEventsListener.PLAYER_EVENT_TYPE_END_REBUFFERING, (int) recorder.events.get(1));
		assertEquals(1, player.getRebuffers());
	}

	@Test
	public void debugReportIsPostedAtStop() throws Exception {
		StandInServer.debugReports.clear();
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device42");
		player.setDebugingActive(true);
		player.setDebugUrl("http://liveplus.landato.com/debug/%DEVICE/%TIME/%ERRORCODE");
		player.playUrl(HlsFixture.HOST + "main.m3u8");
		player.stop();
		player.seek(13, 0);
		long end = System.currentTimeMillis() + 20000;
		// The report list is static and cleared above; this wait only sleeps and never runs the
		// main looper.
		while (StandInServer.debugReports.isEmpty() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertTrue(StandInServer.debugReports.get(0).contains("Id: device42\r\n"));
		assertTrue(StandInServer.debugReports.get(0).contains("********* LOG **********"));
	}
}
