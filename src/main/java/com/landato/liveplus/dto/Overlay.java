/*
 * Settings for one non-linear ad overlay: when it starts, how long it stays, where the ad SDK
 * places it, a margin percentage, and when it may be dismissed. The int fields are 0 and the
 * placement is null until set.
 */
package com.landato.liveplus.dto;

import com.adtech.mobilesdk.publisher.vast.NonLinearConfiguration;

public class Overlay {

	private int startTime;
	private int duration;
	private NonLinearConfiguration.Placement placment;
	private int percentofMargin;
	/**
	 * Null when dismissing is not allowed.
	 */
	private Integer secondsUntilDismissable;

	public int getStartTime() {
		return startTime;
	}
	public void setStartTime(int startTime) {
		this.startTime = startTime;
	}
	public int getDuration() {
		return duration;
	}
	public void setDuration(int duration) {
		this.duration = duration;
	}
	public NonLinearConfiguration.Placement getPlacment() {
		return placment;
	}
	public void setPlacment(NonLinearConfiguration.Placement placment) {
		this.placment = placment;
	}
	public int getPercentofMargin() {
		return percentofMargin;
	}
	public void setPercentofMargin(int percentofMargin) {
		this.percentofMargin = percentofMargin;
	}
	public Integer getSecondsUntilDismissable() {
		return secondsUntilDismissable;
	}
	public void setSecondsUntilDismissable(Integer secondsUntilDismissable) {
		this.secondsUntilDismissable = secondsUntilDismissable;
	}
}
