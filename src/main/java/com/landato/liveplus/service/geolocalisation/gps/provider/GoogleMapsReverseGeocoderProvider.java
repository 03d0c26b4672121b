/*
 * Reverse-geocodes a position by fetching the geocoding service's JSON answer for it, blocking
 * until getContent returns. It then returns the first address component typed country as a
 * one-address list. Any unreadable or missing answer gives an empty list.
 */
package com.landato.liveplus.service.geolocalisation.gps.provider;

import android.location.Address;

import com.landato.liveplus.service.geolocalisation.provider.AbstractHttpGeolocationProvider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the country of a position from the Google Maps geocoding service (JSON).
 */
public class GoogleMapsReverseGeocoderProvider implements ReverseGeocoderProvider {

	@Override
	public List<Address> getLocationFromPosition(Double latitude, Double longitude) {
		String content = AbstractHttpGeolocationProvider.getContent("http://maps.googleapis.com/maps/api/geocode/json?latlng="
				+ latitude + "," + longitude + "&sensor=true");
		try {
			// Results and their components are scanned in answer order, and the first component
			// whose types include country wins; its short_name still goes through countryAddress,
			// which drops anything that is not two letters.
			JSONArray results = new JSONObject(content).getJSONArray("results");
			for (int i = 0; i < results.length(); i++) {
				JSONArray components = results.getJSONObject(i).getJSONArray("address_components");
				for (int j = 0; j < components.length(); j++) {
					JSONObject component = components.getJSONObject(j);
					JSONArray types = component.getJSONArray("types");
					for (int k = 0; k < types.length(); k++) {
						if ("country".equals(types.getString(k)))
							return AbstractHttpGeolocationProvider.countryAddress(component.getString("short_name"));
					}
				}
			}
		} catch (JSONException e) {
			// not an answer it can read
		} catch (NullPointerException e) {
			// no answer
		}
		// Reached when no country component exists or parsing failed; the result is never null.
		return new ArrayList<Address>();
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
