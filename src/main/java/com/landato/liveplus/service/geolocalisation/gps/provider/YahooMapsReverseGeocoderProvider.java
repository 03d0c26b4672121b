/*
 * Reverse-geocodes a position through the geocoding service's XML answer, read with a regular
 * expression instead of a parser.
 */
package com.landato.liveplus.service.geolocalisation.gps.provider;

import android.location.Address;

import com.landato.liveplus.service.geolocalisation.provider.AbstractHttpGeolocationProvider;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Reads the country of a position from the Yahoo Maps geocoding service (XML).
 */
public class YahooMapsReverseGeocoderProvider implements ReverseGeocoderProvider {

	/**
	 * Captures the two letters inside the first countrycode element and allows whitespace around
	 * them; a longer code does not match, which gives an empty list.
	 */
	private Pattern countryPat = Pattern.compile("<countrycode>\\s*([A-Za-z]{2})\\s*</countrycode>");

	@Override
	public List<Address> getLocationFromPosition(Double latitude, Double longitude) {
		String content = AbstractHttpGeolocationProvider.getContent("http://where.yahooapis.com/geocode?location="
				+ latitude + "+" + longitude + "&gflags=R");
		// countryAddress treats null content from a failed request as no match.
		return AbstractHttpGeolocationProvider.countryAddress(countryPat, content);
	}

	@Override
	public int getCost() {
		return 0;
	}

	@Override
	public boolean isNetworkRequired() {
		return true;
	}

	@Override
	public boolean isPositionMandatory() {
		return true;
	}
}
