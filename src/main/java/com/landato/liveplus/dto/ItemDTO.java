/*
 * A plain mutable bean for one item. It holds display text and images, a video, links, purchase
 * flags, live timing and tracking data. Every field is read and written only through its accessor
 * pair, with no checks and no copying. Unset fields keep Java defaults: null, false or 0.
 */
package com.landato.liveplus.dto;

import java.util.List;

public class ItemDTO {
	private String itemName;
	private String imageUrl;
	/**
	 * isPurchase and isAlreadyPurchased are independent booleans, and nothing here keeps them
	 * consistent with each other.
	 */
	private boolean isPurchase;
	/**
	 * The accessors are isHasRight and setHasRight, which keep the is-prefix on the getter rather
	 * than dropping the word "has".
	 */
	private boolean hasRight;
	private String slateImageUrl;
	private VideoDTO video;
	/**
	 * Lists are stored by reference: setUrls and setOverlays keep the caller's list, and the
	 * getters return that same list, so a change made on either side is shared.
	 */
	private List<URLDTO> urls;
	private boolean isLive;
	private TimeDTO timeToLive;
	private String description;
	private String bodyText;
	private boolean isLivePassed;
	private String trackingUrl;
	/**
	 * Stored as a short, so values above 32767 cannot be held. The unit of this value is not fixed
	 * by this class.
	 */
	private short trackingFrequency;
	private String purchaseId;
	private boolean isAlreadyPurchased;
	private String metricsUrl;
	private List<Overlay> overlays;
	private boolean isSelected;

	public String getSlateImageUrl() {
		return this.slateImageUrl;
	}
	public void setSlateImageUrl(String slateUrl) {
		this.slateImageUrl = slateUrl;
	}
	public boolean isHasRight() {
		return hasRight;
	}
	public void setHasRight(boolean hasRight) {
		this.hasRight = hasRight;
	}
	public String getItemName() {
		return itemName;
	}
	public void setItemName(String itemName) {
		this.itemName = itemName;
	}
	public String getImageUrl() {
		return imageUrl;
	}
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	/**
	 * For a boolean field named isPurchase, the accessors drop the prefix and become isPurchase
	 * and setPurchase. The same pattern holds for isLive, isLivePassed, isAlreadyPurchased and
	 * isSelected.
	 */
	public boolean isPurchase() {
		return isPurchase;
	}
	public void setPurchase(boolean isPurchase) {
		this.isPurchase = isPurchase;
	}
	public VideoDTO getVideo() {
		return video;
	}
	public void setVideo(VideoDTO video) {
		this.video = video;
	}
	public List<URLDTO> getUrls() {
		return urls;
	}
	public void setUrls(List<URLDTO> urls) {
		this.urls = urls;
	}
	public boolean isLive() {
		return isLive;
	}
	public void setLive(boolean isLive) {
		this.isLive = isLive;
	}
	public TimeDTO getTimeToLive() {
		return timeToLive;
	}
	public void setTimeToLive(TimeDTO timeToLive) {
		this.timeToLive = timeToLive;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getBodyText() {
		return bodyText;
	}
	public void setBodyText(String bodyText) {
		this.bodyText = bodyText;
	}
	public boolean isLivePassed() {
		return isLivePassed;
	}
	public void setLivePassed(boolean isLivePassed) {
		this.isLivePassed = isLivePassed;
	}
	public String getTrackingUrl() {
		return trackingUrl;
	}
	public void setTrackingUrl(String trackingUrl) {
		this.trackingUrl = trackingUrl;
	}
	public short getTrackingFrequency() {
		return trackingFrequency;
	}
	public void setTrackingFrequency(short trackingFrequency) {
		this.trackingFrequency = trackingFrequency;
	}
	public String getPurchaseId() {
		return purchaseId;
	}
	public void setPurchaseId(String purchaseId) {
		this.purchaseId = purchaseId;
	}
	public String getMetricsUrl() {
		return metricsUrl;
	}
	public void setMetricsUrl(String metricsUrl) {
		this.metricsUrl = metricsUrl;
	}
	public boolean isAlreadyPurchased() {
		return isAlreadyPurchased;
	}
	public void setAlreadyPurchased(boolean isAlreadyPurchased) {
		this.isAlreadyPurchased = isAlreadyPurchased;
	}
	public List<Overlay> getOverlays() {
		return overlays;
	}
	public void setOverlays(List<Overlay> overlays) {
		this.overlays = overlays;
	}

	public boolean isSelected() {
		return isSelected;
	}
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}


}
