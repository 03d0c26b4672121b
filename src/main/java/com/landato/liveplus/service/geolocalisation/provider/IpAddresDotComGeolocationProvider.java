/*
 * Finds the country of an IP address by scraping a public web page for its country code line.
 */
package com.landato.liveplus.service.geolocalisation.provider;

import android.location.Address;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Reads the country code from the page of http://www.ipaddress.com
 */
public class IpAddresDotComGeolocationProvider extends AbstractHttpGeolocationProvider {

	/**
	 * The word boundary after the two letters rejects longer codes: "Country Code: USA" finds no
	 * match, so parse returns empty.
	 */
	private Pattern countryPat = Pattern.compile("Country Code:\\s*([A-Za-z]{2})\\b");

	@Override
	protected String getServiceUrl(String ipAddress) {
		// A null address leaves the path empty, which is how this provider handles the caller's
		// own address; that case is allowed because isIpAddressMandatory is false.
		return "http://www.ipaddress.com/ipaddress/" + (ipAddress == null ? "" : ipAddress);
	}

	@Override
	public List<Address> parse(String content) {
		return countryAddress(countryPat, content);
	}

	@Override
	public int getCost() {
		return 0;
	}

	@Override
	public boolean isIpAddressMandatory() {
		return false;
	}
}
