/*
 * Helpers for device facts: CPU speed and core count parsed from /proc/cpuinfo, the platform
 * level, date comparison to the second, and the device's ANDROID_ID.
 */
package com.akamai.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

	/**
	 * Case-insensitive and anchored at the start of the line; it captures the number after the
	 * colon, such as 38.40.
	 */
	private static final Pattern BOGOMIPS = Pattern.compile("(?i)^bogomips\\s*:\\s*([0-9.]+)");
	/**
	 * Case-sensitive; it matches each line that begins with processor followed by a colon.
	 */
	private static final Pattern PROCESSOR = Pattern.compile("^processor\\s*:");

	/**
	 * The BogoMIPS of the first processor listed in /proc/cpuinfo; 0 when it can't be read.
	 */
	public static float getCPUBogoMips() {
		// Each call reads the whole file again.
		for (String line : readCpuInfo()) {
			Matcher m = BOGOMIPS.matcher(line);
			// The pattern also admits text such as 1.2.3, on which Float.parseFloat throws a
			// NumberFormatException.
			if (m.find())
				return Float.parseFloat(m.group(1));
		}
		return 0;
	}

	/**
	 * The number of processors listed in /proc/cpuinfo, at least 1.
	 */
	public static int getCPUCores() {
		int cores = 0;
		for (String line : readCpuInfo()) {
			if (PROCESSOR.matcher(line).find())
				cores++;
		}
		// An unreadable file gives an empty list, so 0 processors are counted and 1 is reported.
		return Math.max(cores, 1);
	}

	private static List<String> readCpuInfo() {
		List<String> lines = new ArrayList<String>();
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
			try {
				// Reads to the end of the file; the finally closes the reader even if a read
				// fails.
				for (String line = reader.readLine(); line != null; line = reader.readLine())
					lines.add(line);
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			// The error is logged and the lines read so far are kept, so callers get a partial or
			// empty list and never an exception.
			LogManager.error("Utils", "could not read /proc/cpuinfo: " + e);
		}
		return lines;
	}

	public static boolean isAndroid3OrAbove() {
		// HONEYCOMB is API level 11.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * True when both dates fall in the same second, or both are null.
	 */
	public static boolean equalDatesSecondLevel(Date d1, Date d2) {
		if (d1 == null || d2 == null)
			return d1 == d2;
		// Both times are cut to whole seconds: 12:00:00.100 and 12:00:00.900 match, but
		// 12:00:00.900 and 12:00:01.000 don't.
		return d1.getTime() / 1000 == d2.getTime() / 1000;
	}

	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
