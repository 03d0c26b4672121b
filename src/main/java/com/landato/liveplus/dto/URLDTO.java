/*
 * A label and the link it names, both plain strings kept as given.
 */
package com.landato.liveplus.dto;

public class URLDTO {

	private String label;
	private String link;

	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link;
	}
}
