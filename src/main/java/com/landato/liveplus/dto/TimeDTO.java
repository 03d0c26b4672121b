/*
 * Holds a span split into days, hours and minutes, each set and read on its own; nothing here
 * keeps hours below 24 or minutes below 60.
 */
package com.landato.liveplus.dto;

public class TimeDTO {

	private long days;
	private long hours;
	private long minutes;

	public long getDays() {
		return days;
	}
	public void setDays(long days) {
		this.days = days;
	}
	public long getHours() {
		return hours;
	}
	public void setHours(long hours) {
		this.hours = hours;
	}
	public long getMinutes() {
		return minutes;
	}
	public void setMinutes(long minutes) {
		this.minutes = minutes;
	}
}
