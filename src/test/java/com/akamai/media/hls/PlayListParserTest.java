/*
 * Checks PlayListParser on playlist text. load takes the playlist's own URL as base for relative
 * URIs, the text and an optional cookie table. Afterwards validity, playlist kind, duration and
 * the segment items can be read. Keyed playlists fetch their keys over HTTP during load, so those
 * tests need a served fixture and its cookies.
 */
package com.akamai.media.hls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.akamai.media.PlayerTestRunner;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The playlist rules that the HLS service rests on.
 */
@RunWith(PlayerTestRunner.class)
public class PlayListParserTest {

	/**
	 * Null cookies, enough for playlists without keys and for the missing-key case.
	 */
	private static PlayListParser parse(String base, String m3u8) {
		PlayListParser parser = new PlayListParser();
		parser.load(base, m3u8, null);
		return parser;
	}

	@Test
	public void masterAndMediaPlaylists() throws Exception {
		HlsFixture stream = new HlsFixture();
		// The base is the main playlist's URL, so the relative vod_high.m3u8 resolves into the
		// same folder.
		PlayListParser master = parse(HlsFixture.HOST + "main.m3u8", stream.text("main.m3u8"));
		assertTrue(master.isValid());
		assertTrue(master.isMasterPlaylist());
		assertEquals(HlsFixture.HOST + "vod_high.m3u8", master.items().get(0).getUrl());
		assertEquals(HlsFixture.HOST + "vod_low.m3u8", master.items().get(1).getUrl());
		assertEquals(200000, master.items().get(1).getBandwidth());

		// Segment names start with a slash, yet they resolve inside the base's live folder:
		// /seg100.ts against live/index.m3u8 gives live/seg100.ts.
		PlayListParser live = parse(HlsFixture.HOST + "live/index.m3u8", stream.playlist(100, 5, "/seg", false, ""));
		assertTrue(live.isValid());
		assertFalse(live.isMasterPlaylist());
		assertFalse(live.isComplete());
		assertFalse(live.isEvent());
		// Five 6 s segments: 30 s.
		assertEquals(30, live.getDuration());
		assertEquals(100, live.items().get(0).getMediaSequence());
		// Media sequences count up from the EXT-X-MEDIA-SEQUENCE value, 100 to 104.
		assertEquals(104, live.items().get(4).getMediaSequence());
		assertEquals(HlsFixture.HOST + "live/seg100.ts", live.items().get(0).getUrl());

		assertTrue(parse(HlsFixture.HOST + "e.m3u8", stream.playlist(0, 2, "e", false, "#EXT-X-PLAYLIST-TYPE:EVENT\n")).isEvent());
		assertTrue(parse(HlsFixture.HOST + "v.m3u8", stream.playlist(0, 2, "v", true, "")).isComplete());
	}

	@Test
	public void misplacedTagsAreInvalid() {
		// Invalid in turn: a master tag followed by a media tag, the reverse order, a master
		// playlist with a segment, a segment without EXTINF, a non-numeric media sequence, and
		// text without #EXTM3U.
		String[] invalid = { "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nlow.m3u8\n#EXT-X-TARGETDURATION:6\n",
				"#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXT-X-STREAM-INF:BANDWIDTH=1\nlow.m3u8\n",
				"#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nlow.m3u8\n#EXTINF:6,\nseg.ts\n",
				"#EXTM3U\n#EXT-X-TARGETDURATION:6\nseg.ts\n", "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:x\n", "seg.ts\n" };
		for (String m3u8 : invalid)
			assertFalse(m3u8, parse(HlsFixture.HOST + "p.m3u8", m3u8).isValid());
	}

	@Test
	public void byteRangesWithAndWithoutOffset() throws Exception {
		HlsFixture stream = new HlsFixture();
		List<MediaSegmentsInfo> items = parse(HlsFixture.HOST + "ranges.m3u8",
				stream.text("ranges.m3u8")).items();
		// The header's end is offset plus length minus one; the last range has no offset and
		// starts at 2000, where the previous one ended.
		assertEquals("bytes=0-999", items.get(0).getRangeHeader());
		assertEquals("bytes=1500-1999", items.get(1).getRangeHeader());
		assertEquals("bytes=2000-2999", items.get(2).getRangeHeader());
		// The key appends length-offset to the URL so ranges of one file are told apart: 500@1500
		// gives akSDKRange=500-1500.
		assertEquals(HlsFixture.HOST + "all.ts?akSDKRange=500-1500", items.get(1).getUrlKey());
		// A segment without EXT-X-BYTERANGE has no range header.
		assertNull(parse(HlsFixture.HOST + "v.m3u8", stream.playlist(0, 1, "v", true, "")).items().get(0).getRangeHeader());
	}

	@Test
	public void keysWithAndWithoutIv() throws Exception {
		HlsFixture stream = new HlsFixture();
		PlayListParser keyed = new PlayListParser();
		// Key data is fetched while loading, sending the session cookies.
		keyed.load(HlsFixture.HOST + "keyed.m3u8", stream.text("keyed.m3u8"), HlsFixture.cookies());
		assertTrue(keyed.isValid());
		assertArrayEquals(HlsFixture.KEY, keyed.items().get(0).getKeyInfo().getKeyData());
		assertArrayEquals(HlsFixture.hex(HlsFixture.IV.substring(2)), keyed.items().get(0).getKeyInfo().getIV());
		// The second key tag has no IV, so none is stored; the segment's media sequence serves as
		// IV when it is decrypted.
		assertNull(keyed.items().get(1).getKeyInfo().getIV());
		assertArrayEquals(HlsFixture.KEY, keyed.items().get(1).getKeyInfo().getKeyData());
		// Loading again replaces the earlier items; METHOD=NONE leaves the segment after it with
		// no key info at all.
		keyed.load(HlsFixture.HOST + "k.m3u8", "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"key2.bin\",IV=" + HlsFixture.IV
				+ "\n#EXTINF:6,\nkeyed0.ts\n#EXT-X-KEY:METHOD=NONE\n#EXTINF:6,\nclear.ts\n", HlsFixture.cookies());
		assertArrayEquals(HlsFixture.hex(HlsFixture.IV.substring(2)), keyed.items().get(0).getKeyInfo().getIV());
		assertNull(keyed.items().get(1).getKeyInfo());

		// nokey.bin is not served, so the load fails and keeps the 404.
		PlayListParser missingKey = parse(HlsFixture.HOST + "k.m3u8", "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"" + HlsFixture.HOST + "nokey.bin\"\n#EXTINF:6,\nkeyed0.ts\n");
		assertFalse(missingKey.isValid());
		assertEquals(404, missingKey.getLastHTTPErrorCode());
		// A key tag with no segment after it leaves the playlist invalid, even though its key file
		// is served.
		keyed.load(HlsFixture.HOST + "k.m3u8", "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"" + HlsFixture.HOST + "key2.bin\",IV=0x11112233445566778899aabbccddeeff\n", HlsFixture.cookies());
		assertFalse(keyed.isValid());
	}
}
