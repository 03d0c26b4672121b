/*
 * Drives GeolocalisationService.getCountryCode on the injected instance, with StandInServer
 * answering HTTP lookups and Robolectric's shadow LocationManager supplying GPS.
 * AppDriver.setMobileData picks the route. On mobile data the service waits for a GPS fix and
 * turns it into a country; otherwise it asks by IP address. Each lookup runs on its own thread
 * because it blocks, which leaves the test thread free to feed a location or move the clock.
 */
package com.landato.liveplus.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;

import com.landato.liveplus.activity.AppDriver;
import com.landato.liveplus.service.geolocalisation.LandatoGeolocationProxy;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import roboguice.RoboGuice;
import stubs.StandInServer;

/**
 * Jobs A10 and A11: the country by position on mobile data, by IP address otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class GeolocalisationServiceTest {

	private GeolocalisationService service;
	private LocationManager locations;

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
		Context app = RuntimeEnvironment.getApplication();
		service = RoboGuice.getInjector(app).getInstance(GeolocalisationService.class);
		locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Enables GPS so the service has a provider to register its location listener with.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	private FutureTask<String> lookUp() {
		FutureTask<String> country = new FutureTask<String>(new Callable<String>() {
			public String call() {
				return service.getCountryCode();
			}
		});
		new Thread(country).start();
		return country;
	}

	@Test
	public void countryByPositionOnMobileData() throws Exception {
		AppDriver.setMobileData(true);
		FutureTask<String> country = lookUp();
		// The fix must be simulated only after the listener exists, or it would reach no one and
		// the lookup would never see it.
		AppDriver.waitFor(() -> shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size() > 0);
		Location paris = new Location(LocationManager.GPS_PROVIDER);
		paris.setLatitude(48.85);
		paris.setLongitude(2.35);
		shadowOf(locations).simulateLocation(paris);
		assertEquals("FR", country.get());
	}

	@Test
	public void unknownWithoutAFix() throws Exception {
		AppDriver.setMobileData(true);
		FutureTask<String> country = lookUp();
		AppDriver.waitFor(() -> shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size() > 0);
		// The test expects the lookup to give up within six seconds of simulated time without a
		// fix and answer unknown.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
		assertEquals("unknown", country.get());
	}

	@Test
	public void countryByIpAddressOtherwise() throws Exception {
		AppDriver.setMobileData(false);
		assertEquals("US", lookUp().get());
	}

	@Test
	public void proxyAddressWhenTheOwnAddressGivesNothing() throws Exception {
		AppDriver.setMobileData(false);
		final List<String> asked = new ArrayList<String>();
		// Replacing geoLocProxy lets the test log every address asked. It also makes the first
		// lookup, the device's own address passed as null, come back empty.
		service.geoLocProxy = new LandatoGeolocationProxy(RuntimeEnvironment.getApplication()) {
			@Override
			public List<Address> getLocationFromIPAddress(String ipAddress) {
				asked.add(ipAddress);
				return ipAddress == null ? new ArrayList<Address>() : super.getLocationFromIPAddress(ipAddress);
			}
		};
		assertEquals("US", lookUp().get());
		assertEquals("[null, 127.0.0.1]", asked.toString());
	}
}
