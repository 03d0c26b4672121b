/*
 * Contract for locating an IP address as addresses with a country code; a null address stands for
 * the caller's own. isIpAddressMandatory tells whether the null case is supported.
 */
package com.landato.liveplus.service.geolocalisation.provider;

import android.location.Address;

import java.util.List;

/**
 * Finds where an IP address is.
 */
public interface GeolocationProvider {

	/**
	 * @param ipAddress the address to locate; null for the caller's own address
	 * @return the addresses found, with their country code; empty when nothing was found
	 */
	List<Address> getLocationFromIPAddress(String ipAddress);

	int getCost();

	boolean isNetworkRequired();

	boolean isIpAddressMandatory();
}
