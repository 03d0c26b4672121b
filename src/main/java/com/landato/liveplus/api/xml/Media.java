/*
 * Holds one media url behind a plain getter and setter.
 */
package com.landato.liveplus.api.xml;

public class Media {

	private String url;

	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
}
