/*
 * Tests SegmentsDownloader in two ways. Unit downloaders are put in test mode with
 * setCreateForUnitTesting and started. They are fed playlist text through reloadPlaylist and asked
 * for next segments, seeks and positions. Full downloaders load a served playlist on their own
 * thread and hand every segment to the processor below, which records it in processed.
 * netsessionMode is read by that processor on each call, so a test changes it before a download.
 */
package com.akamai.media.hls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.format.Time;

import com.akamai.media.PlayerTestRunner;
import com.landato.liveplus.fragment.AdTechUtils;

import java.nio.file.Files;
import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.HlsServices;

/**
 * The download rules of the HLS service: where playback starts, what a reload, a seek and a
 * position give, and the segments' download, decryption and NetSession use.
 */
@RunWith(PlayerTestRunner.class)
public class SegmentsDownloaderTest {

	private HlsFixture stream;
	/**
	 * Concurrent because the downloader's thread adds buffers while the test thread polls the
	 * size.
	 */
	private final Map<String, byte[]> processed = new ConcurrentHashMap<String, byte[]>();
	private int netsessionMode = 0;

	private final MemoryBufferProcessor processor = new MemoryBufferProcessor() {
		// Reports an empty queue on every call.
		public int getBuffersInQueue() {
			return 0;
		}

		public boolean processBuffer(String url, byte[] buffer) {
			// Keyed by segment URL, including any akSDKRange suffix, so byte ranges of one file
			// stay apart.
			processed.put(url, buffer);
			return true;
		}

		public boolean forceBufferProcessing() {
			return false;
		}

		public int getNetsessionMode() {
			return netsessionMode;
		}

		public void setLastErrorCode(int errorType, int responseCode) {
		}
	};

	@Before
	public void setUp() throws Exception {
		stream = new HlsFixture();
	}

	private SegmentsDownloader unitDownloader(int lastPlayed) {
		// Segment URLs in text fed later resolve against HOST, since the playlist URL is HOST +
		// p.m3u8.
		SegmentsDownloader downloader = new SegmentsDownloader(processor, HlsFixture.HOST + "p.m3u8", null);
		downloader.setCreateForUnitTesting();
		// lastPlayed is a media sequence to resume after; -1 means none.
		downloader.start(lastPlayed, -1);
		return downloader;
	}

	private int next(SegmentsDownloader downloader) {
		return downloader.getNextMediaSegment().getMediaSequence();
	}

	@Test
	public void liveStartsThreeFromTheEndAndReloadsFindTheNextSegment() throws Exception {
		SegmentsDownloader live = unitDownloader(-1);
		// A live playlist of 100 to 109: playback starts three from the end, at 107.
		assertTrue(live.reloadPlaylist(stream.playlist(100, 10, "s", false, "")));
		assertTrue(live.isLive());
		assertEquals(107, next(live));
		assertEquals(108, next(live));
		// The window has moved on to 102..111, yet the next segment is still the one after 108:
		// 109.
		assertTrue(live.reloadPlaylist(stream.playlist(102, 10, "s", false, "")));
		assertEquals(109, next(live));

		SegmentsDownloader byUrl = unitDownloader(-1);
		assertTrue(byUrl.reloadPlaylist(stream.playlist(0, 4, "u", false, "")));
		// Four segments 0..3 start three from the end, at 1; the reload with the same segments,
		// now an EVENT playlist, continues at 2.
		assertEquals(1, next(byUrl));
		assertTrue(byUrl.reloadPlaylist(stream.playlist(0, 4, "u", false, "#EXT-X-PLAYLIST-TYPE:EVENT\n")));
		assertEquals(2, next(byUrl));

		SegmentsDownloader resumed = unitDownloader(103);
		assertTrue(resumed.reloadPlaylist(stream.playlist(100, 10, "s", false, "")));
		// Resuming after 103 gives 104 instead of the live start.
		assertEquals(104, next(resumed));

		SegmentsDownloader vod = unitDownloader(-1);
		assertTrue(vod.reloadPlaylist(stream.playlist(0, 3, "v", true, "")));
		// An ended playlist starts at its first segment.
		assertEquals(0, next(vod));
	}

	@Test
	public void seeksAndPositions() throws Exception {
		SegmentsDownloader vod = unitDownloader(-1);
		vod.reloadPlaylist(stream.playlist(0, 5, "v", true, ""));
		// 14 s falls in v2, which spans 12 to 18 s; Offset is that segment's start.
		SeekResult seek = vod.seekTo(14);
		assertEquals(HlsFixture.HOST + "v2.ts", seek.SegmentUrl);
		assertEquals(12, seek.Offset);
		// Past the 30 s end, or before 0, there is no seek.
		assertNull(vod.seekTo(31));
		assertNull(vod.seekTo(-1));
		assertEquals(12, vod.getPosition(HlsFixture.HOST + "v2.ts", 0).getPositionInDVR());
		assertEquals(12, vod.getPosition(HlsFixture.HOST + "v3.ts", 0).getPositionInDVR());
		assertEquals(24, vod.getPosition(HlsFixture.HOST + "v4.ts", 0).getPositionInDVR());
		// In test mode the date is the fixed TEST_DATE.
		assertEquals(SegmentsDownloader.TEST_DATE, vod.getPosition(HlsFixture.HOST + "v4.ts", 0).getPositionAsDate());

		SegmentsDownloader live = unitDownloader(-1);
		live.reloadPlaylist(stream.playlist(100, 10, "s", false, ""));
		// Seven segments lie before the start at 107: 7 × 6 = 42.
		assertEquals(42, live.getSegmentsBeforeLiveDuration());
		// For live, seek values are seconds back from the live point: 0 gives s107 at 42, and −12
		// gives 42 − 12 = 30, the start of s105. 5 is ahead of the live point and −43 is before
		// the 42 s window, so neither seeks.
		seek = live.seekTo(0);
		assertEquals(HlsFixture.HOST + "s107.ts", seek.SegmentUrl);
		assertEquals(42, seek.Offset);
		seek = live.seekTo(-12);
		assertEquals(HlsFixture.HOST + "s105.ts", seek.SegmentUrl);
		assertEquals(30, seek.Offset);
		assertNull(live.seekTo(5));
		assertNull(live.seekTo(-43));
		PositionResult position = live.getPosition(HlsFixture.HOST + "s105.ts", 0);
		assertEquals(30, position.getPositionInDVR());
		// s105 is 12 s behind the live point, so its date is TEST_DATE less 12000 ms.
		assertEquals(SegmentsDownloader.TEST_DATE.getTime() - 12000, position.getPositionAsDate().getTime());
		// An unknown URL is dated at the window's start, 42 s back.
		assertEquals(SegmentsDownloader.TEST_DATE.getTime() - 42000, live.getPosition(HlsFixture.HOST + "gone.ts", 0).getPositionAsDate().getTime());
	}

	@Test
	public void anUnchangedLiveReloadWaitsTwoThirdsOfASegment() throws Exception {
		// A real downloader for the served live playlist; its thread's private reloadPlaylist is
		// called directly through reflection.
		SegmentsDownloader live = new SegmentsDownloader(processor, HlsFixture.HOST + "live.m3u8", HlsFixture.cookies());
		Object thread = AdTechUtils.getFieldValue(live, "mSegmentsDownloaderThread");
		Method reload = SegmentsDownloaderThread.class.getDeclaredMethod("reloadPlaylist");
		reload.setAccessible(true);
		assertTrue((Boolean) reload.invoke(thread));
		// The second reload gets the same playlist and schedules the next one in mReloadTime; the
		// check asks only for more than 2000 ms ahead.
		assertTrue((Boolean) reload.invoke(thread));
		Time now = new Time();
		now.setToNow();
		// Both Times are converted with toMillis(false), so the difference is the wait in
		// milliseconds.
		long wait = ((Time) AdTechUtils.getFieldValue(thread, "mReloadTime")).toMillis(false) - now.toMillis(false);
		assertTrue("next reload in " + wait + " ms", wait > 2000);
	}

	/**
	 * Runs a full downloader until the processor holds the expected count or 20 s pass, then stops
	 * it; the exact count check fails on too few and on extra segments.
	 */
	private void download(String playlist, int segments) throws Exception {
		processed.clear();
		SegmentsDownloader downloader = new SegmentsDownloader(processor, HlsFixture.HOST + playlist, HlsFixture.cookies());
		downloader.start(-1, -1);
		long end = System.currentTimeMillis() + 20000;
		while (processed.size() < segments && System.currentTimeMillis() < end)
			Thread.sleep(20);
		downloader.stop();
		assertEquals(segments, processed.size());
	}

	@Test
	public void segmentsAreDecryptedAndRangesDownloadedWithTheCookie() throws Exception {
		download("keyed.m3u8", 2);
		// Both IV forms must decrypt back to the plain segment text.
		assertArrayEquals(HlsFixture.segment("keyed0"), processed.get(HlsFixture.HOST + "keyed0.ts"));
		assertArrayEquals(HlsFixture.segment("keyed1"), processed.get(HlsFixture.HOST + "keyed1.ts"));

		download("ranges.m3u8", 3);
		byte[] all = Files.readAllBytes(new File(stream.folder, "all.ts").toPath());
		// Ranges are stored under their keyed URLs: 500@1500 and 1000@2000 map to bytes 1500 to
		// 1999 and 2000 to 2999 of all.ts.
		assertArrayEquals(Arrays.copyOfRange(all, 1500, 2000), processed.get(HlsFixture.HOST + "all.ts?akSDKRange=500-1500"));
		assertArrayEquals(Arrays.copyOfRange(all, 2000, 3000), processed.get(HlsFixture.HOST + "all.ts?akSDKRange=1000-2000"));
	}

	@Test
	public void netSessionIsUsedAndModeOneFallsBackToDirectDownloads() throws Exception {
		// Turns on the netsession side of HlsServices, which counts its requests; with mode 2 all
		// three segments must go through it.
		HlsServices.netSession(true);
		netsessionMode = 2;
		int before = HlsServices.netSessionRequests.get();
		download("vod_low.m3u8", 3);
		assertEquals(before + 3, HlsServices.netSessionRequests.get());

		HlsServices.netSession(false);
		// With it off and mode 1, segments still arrive, so downloads fall back to direct fetches.
		netsessionMode = 1;
		download("vod_high.m3u8", 3);
		assertArrayEquals(HlsFixture.segment("vod_high2"), processed.get(HlsFixture.HOST + "vod_high2.ts"));
	}
}
