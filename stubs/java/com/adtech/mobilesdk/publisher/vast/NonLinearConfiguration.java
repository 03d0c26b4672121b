// Stand-in for the ad SDK, which no registry serves.
package com.adtech.mobilesdk.publisher.vast;

public class NonLinearConfiguration {
	public enum Placement {
		TOP, BOTTOM, RIGHT, LEFT
	}
}
