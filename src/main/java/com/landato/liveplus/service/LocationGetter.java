/*
 * Turns the callback-based LocationResolver into a blocking call. getLocation first returns the
 * best last-known fix if it is fresh enough. Otherwise it starts a thread with its own Looper,
 * where LocationResolver reports through locationResult, while the caller waits on gotLocationLock
 * for up to maxWaitingTime. The callback stores the fix, wakes the waiter and quits the looper,
 * which lets that thread end. The location field is the state shared across both threads.
 */
package com.landato.liveplus.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

/**
 * Blocking utility for {@link LocationResolver}.
 */
public class LocationGetter {
	private static final String TAG = LocationGetter.class.getSimpleName();

	/**
	 * Written by the callback and read by the caller after the wait. It is reset to null at the
	 * start of each lookup.
	 */
	private Location location = null;

	private final Object gotLocationLock = new Object();

	private final LocationManager locationManager;

	private final LocationResolver.LocationResult locationResult = new LocationResolver.LocationResult() {

		@Override
		public void gotLocation(Location location) {
			synchronized (gotLocationLock) {
				LocationGetter.this.location = location;
				Log.v(TAG, "gotLocation: notify location lock");
				gotLocationLock.notifyAll();
				Log.v(TAG, "gotLocation: stopping looper");
				// Quits the looper of the thread delivering the callback, ending its Looper.loop.
				Looper.myLooper().quit();
			}
		}
	};

	public LocationGetter(Context context) {
		if (context == null)
			throw new IllegalArgumentException("context == null");

		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public LocationGetter(LocationManager locationManager) {
		if (locationManager == null)
			throw new IllegalArgumentException("locationManager == null");

		this.locationManager = locationManager;
	}

	/**
	 * Synchronized, so one lookup per instance runs at a time. Returns null when no fix arrives
	 * in this call.
	 */
	public synchronized Location getLocation(long maxAgeForLastKnownLocation, int maxWaitingTime, final int updateTimeout, boolean useGPS,
			boolean useNetwork) {

		if (maxAgeForLastKnownLocation > 0) {
			Location bestLastKnownLocation = LocationResolver.getBestLastKnownLocation(locationManager, useGPS, useNetwork);
			if (bestLastKnownLocation != null) {
				// Accepted only when younger than the max age, e.g. a max of 60000 and a fix 30 s
				// old returns at once.
				if (System.currentTimeMillis() - bestLastKnownLocation.getTime() < maxAgeForLastKnownLocation) {
					Log.v(TAG, "best last known location is fresh enough: bestLastKnownLocation=" + bestLastKnownLocation);
					return bestLastKnownLocation;
				}
			}
		}

		location = null;
		try {
			// The lock is held while the thread starts and is released only by wait, so the
			// callback cannot notify before the caller is waiting.
			synchronized (gotLocationLock) {
				new Thread() {
					@Override
					public void run() {
						Log.v(TAG, "Thread LocationResolver: start");
						// Looper.prepare gives this thread a message queue for updates. loop then
						// blocks until the callback quits it.
						Looper.prepare();
						LocationResolver locationResolver = new LocationResolver();
						locationResolver.prepare();
						locationResolver.getLocation(locationManager, locationResult, updateTimeout, useGPS, useNetwork);
						Looper.loop();
					}
				}.start();

				Log.v(TAG, "LocationGetter: waiting " + maxWaitingTime);
				// Returns on notify or timeout, and a timeout of 0 waits with no limit. After a
				// timeout the worker thread keeps running.
				gotLocationLock.wait(maxWaitingTime);
				Log.v(TAG, "LocationGetter: end waiting");
			}
		} catch (InterruptedException e1) {
			// Interruption is swallowed, and the method returns whatever location holds.
			e1.printStackTrace();
		}

		Log.v(TAG, "LocationGetter: location=" + location);
		return location;
	}
}
