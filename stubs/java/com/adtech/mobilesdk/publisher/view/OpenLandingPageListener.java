// Stand-in for the ad SDK, which no registry serves.
package com.adtech.mobilesdk.publisher.view;

public interface OpenLandingPageListener {
	interface NonModalLandingPageHandlerCallback {
	}
}
