/*
 * Checks two helpers: getDurationMs writes only the nonzero units from days down to milliseconds,
 * and nothing for zero or negative times; getUTF8Bytes encodes UTF-8 and returns null for null.
 */
package com.landato.liveplus.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Job A13: the string helpers.
 */
public class StringUtilsTest {

	@Test
	public void durationLeavesOutZeroUnits() {
		// 86400000 ms is one day, and 3723004 ms is 1h 2m 3s 4ms.
		assertEquals("1d 1h 2m 3s 4ms ", StringUtils.getDurationMs(86400000L + 3723004L));
		assertEquals("2m 5ms ", StringUtils.getDurationMs(120005L));
		assertEquals("", StringUtils.getDurationMs(0));
		assertEquals("", StringUtils.getDurationMs(-5000));
	}

	@Test
	public void utf8BytesAndNull() {
		assertArrayEquals(new byte[] { 'a', (byte) 0xC3, (byte) 0xA9 }, StringUtils.getUTF8Bytes("a\u00e9"));
		assertNull(StringUtils.getUTF8Bytes(null));
	}
}
