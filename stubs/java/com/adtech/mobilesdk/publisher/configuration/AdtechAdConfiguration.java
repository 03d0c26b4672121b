// Stand-in for the ad SDK, which no registry serves: it only keeps the configuration.
package com.adtech.mobilesdk.publisher.configuration;

/**
 * toString gives "name alias@domain network/subnetwork"; unset fields show as null or 0.
 */
public class AdtechAdConfiguration {
	private final String applicationName;
	private String alias;
	private String domain;
	private int networkId;
	private int subnetworkId;

	public AdtechAdConfiguration(String applicationName) {
		this.applicationName = applicationName;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public void setNetworkId(int networkId) {
		this.networkId = networkId;
	}

	public void setSubnetworkId(int subnetworkId) {
		this.subnetworkId = subnetworkId;
	}

	@Override
	public String toString() {
		return applicationName + " " + alias + "@" + domain + " " + networkId + "/" + subnetworkId;
	}
}
