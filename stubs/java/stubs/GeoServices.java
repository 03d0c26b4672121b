// Stand-in for the IP echo, IP geolocation and reverse geocoding web services, which can't be
// reached here: each answers in its provider's format, computed from the request and stubs/geo.txt.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

class GeoServices {

	/**
	 * The answer body for a request to one of these services, null when the host is not one of
	 * them; an empty body means 404.
	 */
	static String answer(HttpExchange exchange) throws IOException {
		String host = StandInServer.host(exchange);
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		String caller = exchange.getRemoteAddress().getAddress().getHostAddress();
		switch (host) {
		case "whatismyip.akamai.com":
			return caller;
		case "jsonip.appspot.com":
			return "{\"ip\": \"" + caller + "\"}";
		case "www.ipaddress.com": {
			String country = ipCountry(orCaller(path.replaceFirst("^/ipaddress/?", ""), caller));
			return "<html><body><h1>IP address lookup</h1>" + (country == null ? "<p>No data</p>" : "<p>Country Code: " + country + "</p>") + "</body></html>";
		}
		case "www.ipaddresslocation.org": {
			String country = ipCountry(query.get("lookup"));
			return "<html><body>" + (country == null ? "<p>Invalid IP address</p>" : "<p>IP Country Code: <b>" + country + "</b></p>") + "</body></html>";
		}
		case "api.quova.com": {
			String ip = orCaller(path.replaceFirst("^/v1/ipinfo/?", ""), caller);
			String country = ipCountry(ip);
			return country == null ? "" : "<ipinfo><ip_address>" + ip + "</ip_address><Location><CountryData><country_code>"
					+ country.toLowerCase() + "</country_code></CountryData></Location></ipinfo>";
		}
		case "geoip.maxmind.com": {
			// Any non-empty l is taken as a valid licence key here, whereas the real service
			// checks the key itself.
			if (query.get("l") == null || query.get("l").isEmpty())
				return "(null),INVALID_LICENSE_KEY";
			String country = ipCountry(orCaller(query.get("i"), caller));
			return country == null ? "(null),IP_NOT_FOUND" : country;
		}
		case "maps.googleapis.com": {
			String country = areaCountry(query.get("latlng"));
			// Each result here has a single country component, and its long_name repeats the code
			// from geo.txt. The real geocoding answer gives the full country name as long_name and
			// the code as short_name. It also adds formatted_address, geometry and the other
			// address levels. No API key is asked for here.
			return country == null ? "{\"results\": [], \"status\": \"ZERO_RESULTS\"}"
					: "{\"results\": [{\"address_components\": [{\"long_name\": \"" + country + "\", \"short_name\": \"" + country
							+ "\", \"types\": [\"country\", \"political\"]}]}], \"status\": \"OK\"}";
		}
		case "where.yahooapis.com": {
			String country = areaCountry(query.get("location"));
			return "<ResultSet><Error>0</Error><Found>" + (country == null ? "0</Found>" : "1</Found><Result><countrycode>" + country + "</countrycode></Result>")
					+ "</ResultSet>";
		}
		default:
			return null;
		}
	}

	private static String orCaller(String ip, String caller) {
		return ip == null || ip.isEmpty() ? caller : ip;
	}

	private static Map<String, String> query(String rawQuery) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		return query;
	}

	private static String[][] data() throws IOException {
		return Files.readAllLines(new File(StandInServer.root(), "geo.txt").toPath()).stream()
				.filter(line -> !line.startsWith("#") && !line.trim().isEmpty()).map(line -> line.trim().split("\\s+")).toArray(String[][]::new);
	}

	private static long ipValue(String ip) {
		String[] parts = ip.split("\\.");
		if (parts.length != 4)
			return -1;
		long value = 0;
		for (String part : parts)
			value = value * 256 + Integer.parseInt(part);
		return value;
	}

	static String ipCountry(String ip) throws IOException {
		if (ip == null || !ip.matches("\\d+\\.\\d+\\.\\d+\\.\\d+"))
			return null;
		for (String[] row : data()) {
			if (row[0].equals("ip")) {
				String[] cidr = row[1].split("/");
				int bits = Integer.parseInt(cidr[1]);
				long mask = bits == 0 ? 0 : (0xFFFFFFFFL << (32 - bits)) & 0xFFFFFFFFL;
				if ((ipValue(ip) & mask) == (ipValue(cidr[0]) & mask))
					return row[2];
			}
		}
		return null;
	}

	/**
	 * @param position "latitude,longitude" or "latitude longitude"
	 */
	static String areaCountry(String position) throws IOException {
		String[] latLon = position == null ? new String[0] : position.trim().split("[ ,+]+");
		if (latLon.length != 2)
			return null;
		double lat = Double.parseDouble(latLon[0]), lon = Double.parseDouble(latLon[1]);
		for (String[] row : data()) {
			if (row[0].equals("area") && lat >= Double.parseDouble(row[1]) && lat <= Double.parseDouble(row[2])
					&& lon >= Double.parseDouble(row[3]) && lon <= Double.parseDouble(row[4]))
				return row[5];
		}
		return null;
	}
}
