/*
 * Finds the country of a given IP address by scraping a lookup page for its country code line; it
 * never handles the caller's own address.
 */
package com.landato.liveplus.service.geolocalisation.provider;

import android.location.Address;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Reads the country code from the lookup page of http://www.ipaddresslocation.org, which needs the
 * address.
 */
public class IpAddressLocationDotOrgGeolocationProvider extends AbstractHttpGeolocationProvider {

	/**
	 * Skips any tags between the label and the code, so "IP Country Code: <b>DE</b>" yields DE.
	 */
	private Pattern countryPat = Pattern.compile("IP Country Code:\\s*(?:<[^>]*>\\s*)*([A-Za-z]{2})\\b");

	@Override
	protected String getServiceUrl(String ipAddress) {
		// ipAddress is never null here, because the base class answers empty first for providers
		// that require an address.
		return "http://www.ipaddresslocation.org/ip-address-locator.php?lookup=" + ipAddress;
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
		return true;
	}
}
