/*
 * Lets an IP geolocation provider supply just a service URL and a body parser:
 * getLocationFromIPAddress builds the URL, fetches the body with getContent and hands it to parse.
 * The static helpers hold the network and country-code work that the reverse geocoders share.
 * getContent makes a blocking GET on a fresh thread with a client from newClient, and both
 * countryAddress forms turn a two-letter code into a one-address list.
 */
package com.landato.liveplus.service.geolocalisation.provider;

import android.location.Address;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * Locates an address by requesting a web service.
 */
public abstract class AbstractHttpGeolocationProvider implements GeolocationProvider {

	private static String TAG = AbstractHttpGeolocationProvider.class.getSimpleName();

	@Override
	public List<Address> getLocationFromIPAddress(String ipAddress) {
		// A provider that cannot serve the caller's own address answers empty, without any
		// request, when no address is given.
		if (ipAddress == null && isIpAddressMandatory())
			return new ArrayList<Address>();
		// A failed fetch reaches parse as null, which every parse must accept.
		return parse(getContent(getServiceUrl(ipAddress)));
	}

	/**
	 * @param ipAddress null for the caller's own address
	 */
	protected abstract String getServiceUrl(String ipAddress);

	/**
	 * Must accept null content, and return an empty list for anything it can't read.
	 */
	public abstract List<Address> parse(String content);

	@Override
	public boolean isNetworkRequired() {
		return true;
	}

	/**
	 * An HTTP client whose requests end after 10 s, so that a server that accepts and then stalls
	 * does not hold the lookup.
	 */
	public static DefaultHttpClient newClient() {
		DefaultHttpClient client = new DefaultHttpClient();
		// The connect wait and each wait for data are both capped at 10000 ms.
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
		HttpConnectionParams.setSoTimeout(client.getParams(), 10000);
		return client;
	}

	/**
	 * Gets the body of an URL on its own thread; null on any failure or an HTTP error.
	 */
	public static String getContent(final String serviceUrl) {
		// The request runs on its own thread while the caller waits in ft.get(), so the call still
		// blocks the caller for the whole request.
		FutureTask<String> ft = new FutureTask<String>(new Callable<String>() {
			public String call() throws Exception {
				Log.d(TAG, "getting URL " + serviceUrl);
				try {
					HttpResponse getResponse = newClient().execute(new HttpGet(serviceUrl));
					HttpEntity getResponseEntity = getResponse.getEntity();
					// Any status but 200, or an answer with no body, falls through to null, as
					// does an IOException.
					if (getResponse.getStatusLine().getStatusCode() == 200 && getResponseEntity != null) {
						return EntityUtils.toString(getResponseEntity, "UTF-8");
					}
				} catch (IOException e) {
					Log.e(TAG, "could not get URL content (" + serviceUrl + ") : " + e.toString());
				}
				return null;
			}
		});
		new Thread(ft).start();
		try {
			// get() rethrows, wrapped, anything the task threw besides the caught IOException;
			// that also ends as null here.
			return ft.get();
		} catch (Throwable e) {
			Log.e(TAG, "could not get the content", e);
			return null;
		}
	}

	/**
	 * One address with the given two-letter country code, upper-cased; empty for anything else.
	 */
	public static List<Address> countryAddress(String countryCode) {
		List<Address> list = new ArrayList<Address>();
		// The code is trimmed before both the check and the copy, so " fr " becomes FR, while
		// "FRA" or null gives an empty list; upper-casing in Locale.US keeps the result
		// independent of the device language.
		if (countryCode != null && countryCode.trim().matches("[A-Za-z]{2}")) {
			Address address = new Address(Locale.getDefault());
			address.setCountryCode(countryCode.trim().toUpperCase(Locale.US));
			list.add(address);
		}
		return list;
	}

	/**
	 * The address of the country code in the pattern's first group, found in the content (maybe
	 * null); empty when it is not there.
	 */
	public static List<Address> countryAddress(Pattern pattern, String content) {
		// Only the first match is used; null content is searched as an empty string and so finds
		// nothing.
		Matcher m = pattern.matcher(content == null ? "" : content);
		return countryAddress(m.find() ? m.group(1) : null);
	}

	@Override
	public String toString() {
		// Gives each provider a readable name, such as MaxMindGeoIpGeolocationProvider.
		return getClass().getSimpleName();
	}
}
