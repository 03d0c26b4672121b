/*
 * Builds a whole HLS stream on disk and registers the folder with HlsServices.serve under HOST's
 * host, so the HTTP code under test fetches these files. The constructor writes the fixed set of
 * playlists, segments, keys and the cookie. playlist and write let a test add or replace files
 * afterwards, and these are served from the same folder. A seeded Random makes the cookie and the
 * random segment identical on every run.
 */
package com.akamai.media.hls;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import stubs.HlsServices;

/**
 * Makes a stand-in stream in a new folder and has the stand-in server serve it as
 * http://media.liveplus.landato.com/: main.m3u8 (two variants, cookie set), vod_low.m3u8 and
 * vod_high.m3u8 (three 6 s segments each), live.m3u8 (five segments from sequence 100, no end),
 * keyed.m3u8 (AES-128, explicit IV then the sequence as IV and a relative key URI), ranges.m3u8
 * (byte ranges of one file, the last one without an offset).
 */
public class HlsFixture {
	public static final String HOST = "http://media.liveplus.landato.com/";
	/**
	 * The AES key shared by encrypt and the served key.bin and key2.bin; 16 bytes, as AES-128
	 * needs.
	 */
	public static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
	/**
	 * Kept in playlist form with its prefix; callers pass substring(2) to hex to get the 16 bytes.
	 */
	public static final String IV = "0x00112233445566778899aabbccddeeff";

	public final File folder;
	private final Random random = new Random(7);

	public HlsFixture() throws Exception {
		folder = Files.createTempDirectory("hls").toFile();
		folder.deleteOnExit();
		write("cookie.txt", "hls_session=" + Long.toHexString(random.nextLong()));
		// The first variant's URI is relative and the second absolute, so a parser must resolve
		// both against the main playlist's URL.
		write("main.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=1280x720,CODECS=\"avc1.4d001f,mp4a.40.2\"\nvod_high.m3u8\n"
				+ "#EXT-X-STREAM-INF:BANDWIDTH=200000,RESOLUTION=416x234,CODECS=\"avc1.42001e,mp4a.40.2\"\n" + HOST + "vod_low.m3u8\n");
		for (String variant : new String[] { "vod_low", "vod_high" })
			write(variant + ".m3u8", playlist(0, 3, variant, true, ""));
		write("live.m3u8", playlist(100, 5, "live", false, ""));
		// The first key has an absolute URI and an explicit IV; the second has a relative URI and
		// no IV, so keyed1 must be decrypted with its media sequence as IV. With no
		// EXT-X-MEDIA-SEQUENCE tag the sequence starts at 0, making keyed1 sequence 1.
		write("keyed.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXT-X-KEY:METHOD=AES-128,URI=\"" + HOST + "key.bin\",IV=" + IV
				+ "\n#EXTINF:6.0,\nkeyed0.ts\n#EXT-X-KEY:METHOD=AES-128,URI=\"key2.bin\"\n#EXTINF:6.0,\nkeyed1.ts\n#EXT-X-ENDLIST\n");
		Files.write(new File(folder, "key.bin").toPath(), KEY);
		Files.write(new File(folder, "key2.bin").toPath(), KEY);
		Files.write(new File(folder, "keyed0.ts").toPath(), encrypt(segment("keyed0"), hex(IV.substring(2))));
		// Sequence 1 as a 16-byte big-endian number: every byte zero but the last.
		byte[] sequenceIv = new byte[16];
		sequenceIv[15] = 1;
		Files.write(new File(folder, "keyed1.ts").toPath(), encrypt(segment("keyed1"), sequenceIv));
		// 3000 random bytes, so every byte range has content of its own to compare.
		Files.write(new File(folder, "all.ts").toPath(), random(3000));
		// The ranges are 1000@0, bytes 0 to 999; 500@1500, bytes 1500 to 1999; and 1000 with no
		// offset, which continues where the last range ended: bytes 2000 to 2999.
		write("ranges.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXTINF:6.0,\n#EXT-X-BYTERANGE:1000@0\nall.ts\n#EXTINF:6.0,\n#EXT-X-BYTERANGE:500@1500\nall.ts\n"
				+ "#EXTINF:6.0,\n#EXT-X-BYTERANGE:1000\nall.ts\n#EXT-X-ENDLIST\n");
		// Called last, once every file exists.
		HlsServices.serve("media.liveplus.landato.com", folder);
	}

	/**
	 * A playlist of count 6 s segments named prefix + sequence, from the media sequence first.
	 */
	public String playlist(int first, int count, String prefix, boolean ended, String headers) throws IOException {
		// headers lands between the media sequence and the first segment, where tags such as
		// EXT-X-PLAYLIST-TYPE go.
		StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:" + first + "\n" + headers);
		for (int i = first; i < first + count; i++) {
			m3u8.append("#EXTINF:6.0,\n").append(prefix).append(i).append(".ts\n");
			File segment = new File(folder, prefix + i + ".ts");
			// An existing file is left alone; its contents depend only on its name, so rewriting
			// it would give the same bytes.
			if (!segment.exists())
				Files.write(segment.toPath(), segment(prefix + i));
		}
		return m3u8.append(ended ? "#EXT-X-ENDLIST\n" : "").toString();
	}

	/**
	 * The session cookie, as HttpDownloader reads it from the main playlist's answer.
	 */
	public static Hashtable<String, String> cookies() {
		// Needs a constructed fixture. It fetches the served main playlist and returns whatever
		// cookies the downloader kept from that answer.
		HttpDownloader loader = new HttpDownloader();
		loader.loadFile(HOST + "main.m3u8", null, true);
		return loader.getCookies();
	}

	public String text(String name) throws IOException {
		return new String(Files.readAllBytes(new File(folder, name).toPath()), StandardCharsets.UTF_8);
	}

	public void write(String name, String text) throws IOException {
		Files.write(new File(folder, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	public static byte[] segment(String name) {
		// Plain text naming the segment, so a decrypted or downloaded buffer can be compared with
		// the expected bytes.
		return ("segment " + name).getBytes(StandardCharsets.US_ASCII);
	}

	private byte[] random(int size) {
		byte[] bytes = new byte[size];
		random.nextBytes(bytes);
		return bytes;
	}

	static byte[] hex(String hex) {
		// Two characters per byte, with no prefix allowed; an odd trailing character is ignored.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}

	static byte[] encrypt(byte[] data, byte[] iv) throws Exception {
		// CBC with PKCS5 padding, so the short segment text is padded to a whole 16-byte block.
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
		return cipher.doFinal(data);
	}
}
