/*
 * Finds the device's country code and reports which networks are up. getCountryCode picks one path
 * by network. When the mobile network is connected or connecting, it takes a fresh GPS fix through
 * LocationGetter and reverse-geocodes it. Otherwise it asks the IP geolocation proxy, first with
 * no address and then with the first proxy IP address if no code came back. Connectivity checks
 * read ConnectivityManager on every call and cache nothing.
 */
package com.landato.liveplus.service;

import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.util.Log;

import com.landato.liveplus.service.geolocalisation.LandatoGeolocationProxy;
import com.landato.liveplus.service.geolocalisation.gps.ReverseGeocoderProxy;
import com.landato.liveplus.service.geolocalisation.tcpip.TcpIpProxy;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;

@Singleton
public class GeolocalisationService {

	@Inject
	LocationManager locationManager;

	@Inject
	ConnectivityManager connMgr;
	
	@Inject LandatoGeolocationProxy geoLocProxy;
	
	@Inject ReverseGeocoderProxy gpsProxy;
	
	@Inject TcpIpProxy ipProxy;
	
	


	public String getCountryCode() {

		// Mobile data wins even when Wi-Fi is also connected, because only is3g is tested here.
		if (is3g()) {
			return getCountryCodeByLocation();
		}
		return getCountryCodeByIP();
	}

	private String getCountryCodeByIP() {
		// get ip based location
		List<Address> addressList = geoLocProxy.getLocationFromIPAddress(null);
		String countryCode = null;
		if (addressList.size() > 0) {
			countryCode = addressList.get(0).getCountryCode();
		}

		// Null means not found, so a first address whose country code is null also falls through
		// to the retry.
		if (countryCode == null) {

			String ip = "";
			if (ipProxy.getProxyIpAddresses().size() > 0) {
				ip = ipProxy.getProxyIpAddresses().get(0);

			}
			// The second lookup runs only when the proxy list gave a non-empty address.
			if (ip.length() > 0) {

				// check to get country
				addressList = geoLocProxy.getLocationFromIPAddress(ip);
				if (addressList.size() > 0) {
					countryCode = addressList.get(0).getCountryCode();
				}
			}
		}
		// May be null when both lookups fail, unlike the location path, which defaults to
		// "unknown".
		return countryCode;
	}


	public Location getLocation(long maxAgeForLastKnownLocation, int maxWaitingTime, boolean useGPS, boolean useNetwork) {
		LocationGetter locationGetter = new LocationGetter(locationManager);
		// The resolver's update timeout is five seconds shorter than the overall wait, e.g. 10000
		// gives 5000.
		return locationGetter.getLocation(maxAgeForLastKnownLocation, maxWaitingTime, maxWaitingTime - 5000, useGPS, useNetwork);
	}

	private String getCountryCodeByLocation() {
		List<Address> addressList = null;
		String country = "unknown";
		// A max age of 0 skips any last-known fix, so this always waits up to 10 seconds for a new
		// GPS-only position.
		Location loc = getLocation(0, 10000, true, false);
		Log.i("-------","loc="+loc);
		if (loc != null) {
			addressList = gpsProxy.getLocationFromPosition(loc.getLatitude(), loc.getLongitude());
		}
		if (addressList != null && addressList.size() > 0) {
			// The geocoder's country code can itself be null and is returned as is.
			country = addressList.get(0).getCountryCode();
		}
		return country;
	}

	public boolean is3g() {
		return connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null ? connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting() : false;
	}

	public boolean isWifi() {
		return connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null ? connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting() : false;
	}

	public boolean isConnected() {
		// The non-short-circuit OR queries both network types every time.
		return is3g() | isWifi();
	}

}
