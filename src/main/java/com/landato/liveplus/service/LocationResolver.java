/*
 * Resolves one location per instance. prepare binds a Handler to the calling thread. getLocation
 * then registers the listener with each allowed, enabled provider and posts a timeout. Whichever
 * comes first, a provider fix or the timeout, goes through deliver, which unregisters everything
 * and calls the result once. The done flag drops any later fix or late timeout. All callbacks run
 * on the handler's looper, so that flag needs no locking.
 */
package com.landato.liveplus.service;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

/**
 * Asks the enabled providers for a fix on the calling thread's looper. The first fix, or the best
 * last known location when the timeout passes, goes to the LocationResult once.
 */
public class LocationResolver {
	private static final String TAG = LocationResolver.class.getSimpleName();

	private Handler handler;
	private LocationManager locationManager;
	private LocationResult locationResult;
	private boolean useGPS;
	private boolean useNetwork;
	/**
	 * Never reset, so each instance reports at most once; a new lookup needs a new instance.
	 */
	private boolean done;

	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);
	}

	private final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			deliver(location);
		}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
		@Override
		public void onProviderEnabled(String provider) {
		}
		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			Log.v(TAG, "timeout: using the best last known location");
			// This may deliver null when no allowed provider has a last known location.
			deliver(getBestLastKnownLocation(locationManager, useGPS, useNetwork));
		}
	};

	/**
	 * Binds the resolver to the calling thread, whose looper must be prepared.
	 */
	public void prepare() {
		handler = new Handler();
	}

	/**
	 * prepare must run first, because the listener and the timeout both use its handler. The
	 * arguments are kept for deliver and for the timeout.
	 */
	public void getLocation(LocationManager locationManager, LocationResult result, int updateTimeoutMs, boolean useGPS, boolean useNetwork) {
		this.locationManager = locationManager;
		this.locationResult = result;
		this.useGPS = useGPS;
		this.useNetwork = useNetwork;
		// A minimum time and distance of zero ask for fixes as often as the provider gives them;
		// they arrive on the handler's looper.
		if (useGPS && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener, handler.getLooper());
		if (useNetwork && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener, handler.getLooper());
		// A negative timeout counts as 0. With no fix, or no enabled provider, the last known
		// location is then delivered on the looper's next pass.
		handler.postDelayed(timeout, Math.max(updateTimeoutMs, 0));
	}

	private void deliver(Location location) {
		if (done)
			return;
		done = true;
		// Both the timeout and the listener are cancelled before the result is reported, so
		// neither can fire into it again.
		handler.removeCallbacks(timeout);
		locationManager.removeUpdates(listener);
		locationResult.gotLocation(location);
	}

	/**
	 * The most recent last known location of the allowed providers, or null.
	 */
	public static Location getBestLastKnownLocation(LocationManager locationManager, boolean useGPS, boolean useNetwork) {
		Location best = null;
		if (useGPS)
			best = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (useNetwork) {
			Location network = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			// The newer fix by time wins. When only one exists, it is used, and a null network
			// location never replaces a GPS one.
			if (best == null || (network != null && network.getTime() > best.getTime()))
				best = network;
		}
		return best;
	}
}
