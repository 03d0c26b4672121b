// Stand-in for the ad SDK, which no registry serves.
package com.adtech.mobilesdk.publisher.vast.player;

public enum VideoState {
	IDLE, PLAYING, PAUSED, COMPLETED
}
