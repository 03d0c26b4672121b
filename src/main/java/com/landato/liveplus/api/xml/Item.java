/*
 * A plain holder for one parsed item: title, description, the enclosure that carries the media
 * url, and the item extension data. Any field the feed lacks stays null.
 */
package com.landato.liveplus.api.xml;

/**
 * One item tag of the feed, filled by XmlGenericParser through its setters.
 */
public class Item {

	private String title;
	private String description;
	private Enclosure enclosure;
	private LandatoItem landatoItem;

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public Enclosure getEnclosure() {
		return enclosure;
	}
	/**
	 * Null until set, so code that reads the media url must check getEnclosure first.
	 */
	public void setEnclosure(Enclosure enclosure) {
		this.enclosure = enclosure;
	}
	public LandatoItem getLandatoItem() {
		return landatoItem;
	}
	public void setLandatoItem(LandatoItem landatoItem) {
		this.landatoItem = landatoItem;
	}

	/**
	 * The enclosure tag: the media url comes as an attribute.
	 */
	public static class Enclosure {
		private String url;

		public String getUrl() {
			return url;
		}
		public void setUrl(String url) {
			this.url = url;
		}
	}
}
