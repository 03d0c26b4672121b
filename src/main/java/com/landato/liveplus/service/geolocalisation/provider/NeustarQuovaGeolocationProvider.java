/*
 * Locates an IP address through an XML info service and picks the country code out of the answer
 * with a regular expression; a null address asks for the caller's own.
 */
package com.landato.liveplus.service.geolocalisation.provider;

import android.location.Address;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Reads the country code from the XML answer of the Neustar Quova IP info service.
 */
public class NeustarQuovaGeolocationProvider extends AbstractHttpGeolocationProvider {

	/**
	 * Matches the two letters of the first country_code element, with whitespace allowed around
	 * them.
	 */
	private Pattern countryPat = Pattern.compile("<country_code>\\s*([A-Za-z]{2})\\s*</country_code>");

	@Override
	protected String getServiceUrl(String ipAddress) {
		return "http://api.quova.com/v1/ipinfo/" + (ipAddress == null ? "" : ipAddress) + "?format=xml";
	}

	@Override
	public List<Address> parse(String content) {
		return countryAddress(countryPat, content);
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
