/*
 * Checks the building blocks of the country lookup against StandInServer: each HTTP provider's
 * answers and parsing, the reverse geocoders, and DefaultGeolocationProxy. The proxy orders its
 * registered providers, asks them in turn until one returns an address, and records each outcome.
 * Outcomes live in a SharedPreferences file named after the proxy class and keyed by provider
 * class name. Each value is a yyyyMMdd day followed by S and F letters, newest first.
 */
package com.landato.liveplus.service.geolocalisation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;

import com.landato.liveplus.service.geolocalisation.gps.provider.GoogleMapsReverseGeocoderProvider;
import com.landato.liveplus.service.geolocalisation.gps.provider.ReverseGeocoderProvider;
import com.landato.liveplus.service.geolocalisation.gps.provider.YahooMapsReverseGeocoderProvider;
import com.landato.liveplus.service.geolocalisation.provider.AbstractHttpGeolocationProvider;
import com.landato.liveplus.service.geolocalisation.provider.GeolocationProvider;
import com.landato.liveplus.service.geolocalisation.provider.IpAddresDotComGeolocationProvider;
import com.landato.liveplus.service.geolocalisation.provider.IpAddressLocationDotOrgGeolocationProvider;
import com.landato.liveplus.service.geolocalisation.provider.MaxMindGeoIpGeolocationProvider;
import com.landato.liveplus.service.geolocalisation.provider.NeustarQuovaGeolocationProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInServer;

/**
 * The rules that the country lookups rest on: the providers against their services, and the
 * proxies' ordering, statistics and stop at the first result.
 */
@RunWith(RobolectricTestRunner.class)
public class GeolocationProvidersTest {

	private Context context;
	private SharedPreferences stats;

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
		context = RuntimeEnvironment.getApplication();
		// The tests seed and read this file directly, so its key and value format is part of what
		// they check.
		stats = context.getSharedPreferences(DefaultGeolocationProxy.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	/** A provider answering a fixed country, or nothing; each subclass has its own statistics. */
	static class Fake implements GeolocationProvider {
		final int cost;
		final boolean network, ipMandatory;
		final String country;
		/**
		 * Every address asked, so a test can tell whether and how often the proxy reached this
		 * provider.
		 */
		final List<String> calls = new ArrayList<String>();

		Fake(int cost, boolean network, boolean ipMandatory, String country) {
			this.cost = cost;
			this.network = network;
			this.ipMandatory = ipMandatory;
			this.country = country;
		}

		public List<Address> getLocationFromIPAddress(String ipAddress) {
			calls.add(ipAddress);
			// Failing passes a null country here, and the proxy is expected to count its answer as
			// a failure.
			return AbstractHttpGeolocationProvider.countryAddress(country);
		}

		public int getCost() {
			return cost;
		}

		public boolean isNetworkRequired() {
			return network;
		}

		public boolean isIpAddressMandatory() {
			return ipMandatory;
		}

		@Override
		public String toString() {
			// The simple class name makes getProviders().toString() read as a list of subclass
			// names.
			return getClass().getSimpleName();
		}
	}

	/**
	 * Each variant is its own class because statistics are keyed by class name; sharing one class
	 * would merge their records.
	 */
	static class Failing extends Fake { Failing() { super(0, false, false, null); } }
	static class Costly extends Fake { Costly() { super(2, false, false, "US"); } }
	static class Networked extends Fake { Networked() { super(1, true, false, "US"); } }
	static class NeedsIp extends Fake { NeedsIp() { super(1, false, true, "US"); } }
	static class Best extends Fake { Best() { super(1, false, false, "FR"); } }
	static class OldFailures extends Fake { OldFailures() { super(0, false, false, "DE"); } }

	private static String day(long millisAgo) {
		return new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date(System.currentTimeMillis() - millisAgo));
	}

	private String[] text(List<Address> addresses) {
		String[] codes = new String[addresses.size()];
		for (int i = 0; i < codes.length; i++)
			codes[i] = addresses.get(i).getCountryCode();
		return codes;
	}

	@Test
	public void providersAnswerTheirServices() {
		GeolocationProvider[] providers = { new IpAddresDotComGeolocationProvider(), new IpAddressLocationDotOrgGeolocationProvider(),
				new NeustarQuovaGeolocationProvider(), new MaxMindGeoIpGeolocationProvider(context) };
		for (GeolocationProvider provider : providers) {
			assertEquals(provider.toString(), "FR", provider.getLocationFromIPAddress("192.0.2.7").get(0).getCountryCode());
			assertEquals(provider.toString(), 0, provider.getLocationFromIPAddress("10.9.9.9").size());
			assertEquals(provider.toString(), 0, ((AbstractHttpGeolocationProvider) provider).parse("<html>garbage</html>").size());
			assertEquals(provider.toString(), 0, ((AbstractHttpGeolocationProvider) provider).parse(null).size());
		}
		// A null address still gets US from MaxMind but nothing from IpAddressLocationDotOrg.
		assertEquals("US", new MaxMindGeoIpGeolocationProvider(context).getLocationFromIPAddress(null).get(0).getCountryCode());
		assertEquals(0, new IpAddressLocationDotOrgGeolocationProvider().getLocationFromIPAddress(null).size());

		ReverseGeocoderProvider[] geocoders = { new GoogleMapsReverseGeocoderProvider(), new YahooMapsReverseGeocoderProvider() };
		for (ReverseGeocoderProvider geocoder : geocoders) {
			assertEquals("DE", geocoder.getLocationFromPosition(52.52, 13.40).get(0).getCountryCode());
			// A position with no country behind it gives an empty list.
			assertEquals(0, geocoder.getLocationFromPosition(0.0, -30.0).size());
		}
	}

	@Test
	public void orderByFailuresThenCostNetworkAndIpRequirement() {
		// Failing has two failures recorded today; OldFailures has four, but forty days back.
		stats.edit().putString(Failing.class.getName(), day(0) + "FFS").putString(OldFailures.class.getName(), day(40L * 24 * 3600 * 1000) + "FFFF")
				.commit();
		DefaultGeolocationProxy proxy = new DefaultGeolocationProxy(context, false);
		for (Fake fake : new Fake[] { new Failing(), new Costly(), new NeedsIp(), new Networked(), new Best(), new OldFailures() })
			proxy.register(fake);
		// OldFailures leads on cost 0 because its old failures no longer count. Best, NeedsIp and
		// Networked share cost 1; Best needs neither network nor an address, and NeedsIp outranks
		// Networked. Costly follows on cost 2. Failing comes last for today's failures despite its
		// cost 0.
		assertEquals("[OldFailures, Best, NeedsIp, Networked, Costly, Failing]", proxy.getProviders().toString());
	}

	@Test
	public void stopsAtTheFirstResultAndKeepsTenOutcomes() {
		String key = Failing.class.getName();
		stats.edit().putString(key, day(0) + "SSSSSSSSFF").commit();
		Fake failing = new Failing(), best = new Best(), last = new Costly();
		DefaultGeolocationProxy proxy = new DefaultGeolocationProxy(context, false);
		// Without sort criteria the providers are asked in registration order, so Failing goes
		// first.
		proxy.setSortCriteria(null);
		proxy.register(failing);
		proxy.register(best);
		proxy.register(last);

		assertEquals("FR", text(proxy.getLocationFromIPAddress("192.0.2.7"))[0]);
		assertEquals(1, failing.calls.size());
		assertEquals(1, best.calls.size());
		// Best already answered, so the proxy stops before Costly.
		assertTrue(last.calls.isEmpty());
		// The new F goes in front and the record is cut to ten letters. F plus SSSSSSSSFF makes
		// eleven, the last F drops, and FSSSSSSSSF remains.
		assertEquals(day(0) + "FSSSSSSSSF", stats.getString(key, null));
		// A provider with no record starts one under today's day.
		assertEquals(day(0) + "S", stats.getString(Best.class.getName(), null));
	}

	@Test
	public void landatoProxyAsksMaxMindFirst() {
		List<GeolocationProvider> providers = new LandatoGeolocationProxy(context).getProviders();
		assertEquals(MaxMindGeoIpGeolocationProvider.class, providers.get(0).getClass());
		assertEquals(NeustarQuovaGeolocationProvider.class, providers.get(1).getClass());
		// The one-argument constructor registers four providers on its own.
		assertEquals(4, new DefaultGeolocationProxy(context).getProviders().size());
	}
}
