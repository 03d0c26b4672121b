/*
 * Asks a key-authenticated country service whose whole answer body is the country code, so parse
 * hands the body straight to countryAddress. The trimming there tolerates surrounding whitespace;
 * any other text gives an empty list.
 */
package com.landato.liveplus.service.geolocalisation.provider;

import android.content.Context;
import android.location.Address;

import com.landato.liveplus.R;

import java.util.List;

/**
 * Asks the MaxMind GeoIP country web service, which answers the country code as plain text. Its
 * licence key is the string resource maxmind_license_key.
 */
public class MaxMindGeoIpGeolocationProvider extends AbstractHttpGeolocationProvider {

	private String licenseKey;

	public MaxMindGeoIpGeolocationProvider(Context context) {
		licenseKey = context.getString(R.string.maxmind_license_key);
		// An empty key fails construction instead of every later request.
		if (licenseKey.length() == 0)
			throw new IllegalArgumentException("no MaxMind licence key");
	}

	@Override
	protected String getServiceUrl(String ipAddress) {
		// The i parameter is added only for a given address; without it the request carries only
		// the key.
		return "http://geoip.maxmind.com/a?l=" + licenseKey + (ipAddress == null ? "" : "&i=" + ipAddress);
	}

	@Override
	public List<Address> parse(String content) {
		return countryAddress(content);
	}

	@Override
	public int getCost() {
		return 1;
	}

	@Override
	public boolean isIpAddressMandatory() {
		return false;
	}
}
