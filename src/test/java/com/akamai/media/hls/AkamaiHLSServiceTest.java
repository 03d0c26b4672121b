/*
 * Drives the HLS service only through messages, as a player would. Each test gets a freshly served
 * stream and a registered client, asks for the main playlist and waits for
 * MSG_MAIN_PLAYLIST_IS_LOADED. It then sends MSG_START_PLAY with a bitrate in arg1 and checks the
 * answers. Answers carry results in arg1 and arg2, and the variant list in the data bundle under
 * "Bandwidths".
 */
package com.akamai.media.hls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.akamai.media.PlayerTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job P4: the HLS service driven through its Messenger protocol.
 */
@RunWith(PlayerTestRunner.class)
public class AkamaiHLSServiceTest {

	/**
	 * Made in setUp so its files are served before the client asks for them; only
	 * seekAndSwitchAreAnswered rewrites any of them.
	 */
	private HlsFixture stream;
	private ServiceClient client;

	@Before
	public void setUp() throws Exception {
		stream = new HlsFixture();
		client = new ServiceClient();
	}

	@Test
	public void playsAVodStream() throws Exception {
		client.loadMainPlaylist(HlsFixture.HOST + "main.m3u8");
		Message loaded = client.await(AkamaiHLSService.MSG_MAIN_PLAYLIST_IS_LOADED);
		assertEquals(AkamaiHLSService.NO_ERROR, loaded.arg1);
		VariantItem[] variants = (VariantItem[]) loaded.getData().getParcelableArray("Bandwidths");
		assertEquals(2, variants.length);
		// Variants come in main playlist order, so the first is the 800000 entry with
		// RESOLUTION=1280x720; profile and codec are read from its CODECS attribute.
		assertEquals(800000, variants[0].getBitrate());
		assertEquals(1280, variants[0].getWidth());
		assertEquals(720, variants[0].getHeight());
		assertEquals("Main", variants[0].getVideoProfile());
		assertEquals("AVC-H.264", variants[1].getVideoCodec());
		assertEquals("Baseline", variants[1].getVideoProfile());

		// 200000 asks for the lower of the two variants.
		client.send(AkamaiHLSService.MSG_START_PLAY, 200000, null);
		Message started = client.await(AkamaiHLSService.MSG_PLAY_IS_STARTED);
		assertEquals(AkamaiHLSService.STREAM_RESULT_IS_VOD_STREAM, started.arg1);
		// arg2 is the stream length in seconds: three 6 s segments give 18.
		assertEquals(18, started.arg2);
		Message queued = client.await(AkamaiHLSService.MSG_QUEUED_SEGMENTS);
		// arg2 of this answer must report at least two segments.
		assertTrue(queued.arg2 >= 2);
		assertTrue(client.await(AkamaiHLSService.MSG_BANDWIDTH_INFO).arg1 > 0);
		client.await(AkamaiHLSService.MSG_PLAYBACK_FINISHED);
	}

	@Test
	public void missingMainPlaylistReachesTheClientWithItsHttpCode() throws Exception {
		// missing.m3u8 is never written, so the server answers 404, which arrives as arg2 beside
		// MAIN_PLAYLIST_LOAD_ERROR.
		client.loadMainPlaylist(HlsFixture.HOST + "missing.m3u8");
		Message loaded = client.await(AkamaiHLSService.MSG_MAIN_PLAYLIST_IS_LOADED);
		assertEquals(AkamaiHLSService.MAIN_PLAYLIST_LOAD_ERROR, loaded.arg1);
		assertEquals(404, loaded.arg2);
		// Starting after a failed load is still answered, with STREAM_RESULT_IS_ERROR rather than
		// no answer.
		client.send(AkamaiHLSService.MSG_START_PLAY, 200000, null);
		assertEquals(AkamaiHLSService.STREAM_RESULT_IS_ERROR, client.await(AkamaiHLSService.MSG_PLAY_IS_STARTED).arg1);
	}

	@Test
	public void liveStreamStartsWithItsDvrWindow() throws Exception {
		client.loadMainPlaylist(HlsFixture.HOST + "live.m3u8");
		VariantItem[] variants = (VariantItem[]) client.await(AkamaiHLSService.MSG_MAIN_PLAYLIST_IS_LOADED).getData().getParcelableArray("Bandwidths");
		assertEquals(1, variants.length);
		client.send(AkamaiHLSService.MSG_START_PLAY, variants[0].getBitrate(), null);
		Message started = client.await(AkamaiHLSService.MSG_PLAY_IS_STARTED);
		assertEquals(AkamaiHLSService.STREAM_RESULT_IS_LIVE_STREAM, started.arg1);
		// Of live.m3u8's five 6 s segments, playback starts three from the end, at the third, so
		// arg2 covers the two segments before it: 2 × 6 = 12.
		assertEquals(12, started.arg2);
	}

	@Test
	public void seekAndSwitchAreAnswered() throws Exception {
		// Six segments each (36 s) replace the fixture's three so the seek and switch have room;
		// segment files already on disk are kept.
		stream.write("vod_low.m3u8", stream.playlist(0, 6, "vod_low", true, ""));
		stream.write("vod_high.m3u8", stream.playlist(0, 6, "vod_high", true, ""));
		client.loadMainPlaylist(HlsFixture.HOST + "main.m3u8");
		client.await(AkamaiHLSService.MSG_MAIN_PLAYLIST_IS_LOADED);
		client.send(AkamaiHLSService.MSG_START_PLAY, 200000, null);
		client.await(AkamaiHLSService.MSG_PLAY_IS_STARTED);

		// Seeking to 7 s is answered with 6, the start of the segment that spans 6 to 12 s.
		client.send(AkamaiHLSService.MSG_PLAYER_SEEK, 7, null);
		assertEquals(6, client.await(AkamaiHLSService.MSG_SEEK_SUCCEEDED).arg1);

		// Cleared so the await below finds the MSG_PLAY_IS_STARTED sent after the switch, not the
		// one from the first start.
		client.answers.clear();
		client.send(AkamaiHLSService.MSG_SWITCH_BITRATE, 800000, null);
		Message switched = client.await(AkamaiHLSService.MSG_SWITCH_BITRATE_SUCCEEDED);
		assertEquals(800000, switched.arg1);
		// arg2 is the position in seconds where the switch lands, somewhere after the seek and
		// inside the 36 s stream.
		assertTrue(switched.arg2 >= 6 && switched.arg2 < 30);
		assertEquals(AkamaiHLSService.STREAM_RESULT_IS_VOD_STREAM, client.await(AkamaiHLSService.MSG_PLAY_IS_STARTED).arg1);
		PlayingSegmentInfo playing = new PlayingSegmentInfo();
		assertEquals(0, new NativeHelper().getCurrentPosition(playing));
		// The playing path names the segment at that position: for arg2 = 12, 12 / 6 = 2 gives
		// vod_high2.ts.
		assertEquals(HlsFixture.HOST + "vod_high" + switched.arg2 / 6 + ".ts", playing.path);
	}
}
