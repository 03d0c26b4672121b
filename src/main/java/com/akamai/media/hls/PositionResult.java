/*
 * A mutable pair filled by setters. Until set, the DVR position is 0 and the date is null, so
 * readers must handle a missing date.
 */
package com.akamai.media.hls;

import java.util.Date;

/**
 * The playing position: seconds into the DVR window and the wall-clock date it stands for.
 */
public class PositionResult {

	private int positionInDVR;
	private Date positionAsDate;

	public int getPositionInDVR() {
		return positionInDVR;
	}

	public void setPositionInDVR(int positionInDVR) {
		this.positionInDVR = positionInDVR;
	}

	public Date getPositionAsDate() {
		return positionAsDate;
	}

	public void setPositionAsDate(Date positionAsDate) {
		this.positionAsDate = positionAsDate;
	}
}
