/*
 * The view-side form of a channel: its name, image, purchase state, advertising url and items. All
 * three boolean flags start false until set. The item list is stored as given, so the caller and
 * this object share it.
 */
package com.landato.liveplus.dto;

import java.util.List;

public class ChannelDTO {
	private String channelName;
	private String imageUrl;
	private boolean isPurchase;
	private String purchaseId;
	private boolean isAlreadyPurchased;
	private boolean hasRight;
	private String mobileAdvertisingUrl;
	private List<ItemDTO> items;

	public String getChannelName() {
		return channelName;
	}
	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}
	public String getImageUrl() {
		return imageUrl;
	}
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	public boolean isPurchase() {
		return isPurchase;
	}
	public void setPurchase(boolean isPurchase) {
		this.isPurchase = isPurchase;
	}
	public String getPurchaseId() {
		return purchaseId;
	}
	public void setPurchaseId(String purchaseId) {
		this.purchaseId = purchaseId;
	}
	public boolean isAlreadyPurchased() {
		return isAlreadyPurchased;
	}
	public void setAlreadyPurchased(boolean isAlreadyPurchased) {
		this.isAlreadyPurchased = isAlreadyPurchased;
	}
	public boolean isHasRight() {
		return hasRight;
	}
	public void setHasRight(boolean hasRight) {
		this.hasRight = hasRight;
	}
	public String getMobileAdvertisingUrl() {
		return mobileAdvertisingUrl;
	}
	public void setMobileAdvertisingUrl(String mobileAdvertisingUrl) {
		this.mobileAdvertisingUrl = mobileAdvertisingUrl;
	}
	public List<ItemDTO> getItems() {
		return items;
	}
	public void setItems(List<ItemDTO> items) {
		this.items = items;
	}
}
