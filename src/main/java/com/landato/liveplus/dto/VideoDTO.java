/*
 * A mutable holder for a video's call URL and enclosure URL, each set and read independently with
 * no validation.
 */
package com.landato.liveplus.dto;

public class VideoDTO {

	private String callURL;
	private String enclosureURL;
	public String getCallURL() {
		return callURL;
	}
	public void setCallURL(String callURL) {
		this.callURL = callURL;
	}
	public String getEnclosureURL() {
		return enclosureURL;
	}
	public void setEnclosureURL(String enclosureURL) {
		this.enclosureURL = enclosureURL;
	}

}
