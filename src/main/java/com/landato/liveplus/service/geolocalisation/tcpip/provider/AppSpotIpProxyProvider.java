/*
 * Reads the reply of an IP-echo web service as plain text and keeps only the first dotted run of
 * digits found in it. Null content or no match gives an empty list.
 */
package com.landato.liveplus.service.geolocalisation.tcpip.provider;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extracts the ip address from http://jsonip.appspot.com
 */
public class AppSpotIpProxyProvider extends AbstractIpProvider {

	private Pattern ipPat = Pattern.compile("((?:(?:\\d+\\.)+)\\d+)");

	public AppSpotIpProxyProvider() {
		super("http://jsonip.appspot.com/");
	}

	@Override
	public List<String> parse(String content) {
		List<String> list = new ArrayList<String>();
		if (content != null) {
			Matcher m = ipPat.matcher(content);
			if (m.find()) {
				String ipAddress = m.group(1);
				list.add(ipAddress);
			}
		}
		return list;
	}
}
