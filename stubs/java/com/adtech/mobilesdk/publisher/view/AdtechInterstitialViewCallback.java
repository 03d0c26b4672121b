// Stand-in for the ad SDK, which no registry serves.
package com.adtech.mobilesdk.publisher.view;

public interface AdtechInterstitialViewCallback {
	void onAdSuccess();

	void onAdFailure();

	void onAdDefault();

	void onAdLeave();

	boolean shouldInterceptLandingPageOpening(String url, OpenLandingPageListener.NonModalLandingPageHandlerCallback callback);

	void onAdDismiss();

	void onCustomMediation();
}
