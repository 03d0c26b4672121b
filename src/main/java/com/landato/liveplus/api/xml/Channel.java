/*
 * A plain holder for one parsed channel: its text fields, the channel extension data and its
 * items. addItem appends items one at a time as the parser meets them, and getItems returns that
 * same list, not a copy.
 */
package com.landato.liveplus.api.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * One channel tag of the feed, filled by XmlGenericParser through its setters.
 */
public class Channel {

	private String title;
	private String link;
	private String description;
	private LandatoChannel landatoChannel;
	/**
	 * Null until the first item tag, so a channel without items can be told apart.
	 */
	private List<Item> items;

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public LandatoChannel getLandatoChannel() {
		return landatoChannel;
	}
	public void setLandatoChannel(LandatoChannel landatoChannel) {
		this.landatoChannel = landatoChannel;
	}
	public List<Item> getItems() {
		return items;
	}
	public void addItem(Item item) {
		if (items == null)
			items = new ArrayList<Item>();
		// Items keep feed order, and an item added twice appears twice.
		items.add(item);
	}
}
