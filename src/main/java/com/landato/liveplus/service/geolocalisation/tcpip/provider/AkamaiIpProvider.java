/*
 * Reads the reply of an IP-echo web service as plain text and keeps only the first dotted run of
 * digits found in it, for example "1.22.333" from "ip 1.22.333 ok".
 */
package com.landato.liveplus.service.geolocalisation.tcpip.provider;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extracts the ip address from http://whatismyip.akamai.com
 */
public class AkamaiIpProvider extends AbstractIpProvider {

	/**
	 * Matches two or more digit runs joined by dots, and group 1 is the whole match.
	 */
	private Pattern ipPat = Pattern.compile("((?:(?:\\d+\\.)+)\\d+)");

	public AkamaiIpProvider() {
		super("http://whatismyip.akamai.com/");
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
