/*
 * Contract for turning a latitude and longitude into addresses that carry a country code, with
 * three descriptive methods that a caller can read when choosing among providers.
 */
package com.landato.liveplus.service.geolocalisation.gps.provider;

import android.location.Address;

import java.util.List;

/**
 * Finds where a position is.
 */
public interface ReverseGeocoderProvider {

	/**
	 * @return the addresses found, with their country code; empty when nothing was found
	 */
	List<Address> getLocationFromPosition(Double latitude, Double longitude);

	int getCost();

	boolean isNetworkRequired();

	boolean isPositionMandatory();
}
