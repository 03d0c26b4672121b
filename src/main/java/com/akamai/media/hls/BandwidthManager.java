/*
 * Keeps a sliding window of the last five bandwidth measurements and returns their mean. Every
 * method is synchronized, so threads that add measurements and threads that read the estimate can
 * share one instance.
 */
package com.akamai.media.hls;

import java.util.LinkedList;

/**
 * Estimates the bandwidth as the mean of the most recent measurements, which are in kilobits per
 * second as HttpDownloader measures them; the estimate is in bits per second, as the variants'
 * bitrates are.
 */
public class BandwidthManager {

	private static final int MEASUREMENTS_KEPT = 5;

	private LinkedList<Integer> mMeasurements = new LinkedList<Integer>();

	public synchronized void reset() {
		mMeasurements.clear();
	}

	public synchronized void addMeasurement(int bandwidth) {
		mMeasurements.addLast(bandwidth);
		// The oldest measurement is dropped when a sixth arrives, so the mean follows recent
		// conditions.
		if (mMeasurements.size() > MEASUREMENTS_KEPT)
			mMeasurements.removeFirst();
	}

	/**
	 * 0 before any measurement.
	 */
	public synchronized int getEstimatedBandwidth() {
		if (mMeasurements.isEmpty())
			return 0;
		long sum = 0;
		for (int measurement : mMeasurements)
			sum += measurement;
		// The sum is kept as a long and the result is capped at Integer.MAX_VALUE. For example,
		// 800, 1000 and 1200 kbps give 3000 * 1000 / 3 = 1000000 bps.
		return (int) Math.min(sum * 1000 / mMeasurements.size(), Integer.MAX_VALUE);
	}
}
