// Stand-in for the in-app billing store, which can't be had here: a product's details from the catalogue file.
package com.landato.liveplus.store;

public class SkuDetails {
	private final String title;
	private final String price;
	private final String description;

	public SkuDetails(String title, String price, String description) {
		this.title = title;
		this.price = price;
		this.description = description;
	}

	public String getTitle() {
		return title;
	}

	public String getPrice() {
		return price;
	}

	public String getDescription() {
		return description;
	}
}
