/*
 * Loads an interstitial ad into the layout's ad view and tells the host activity when the user
 * leaves or dismisses it. The host must implement CallBack and call setUp with the alias before
 * the view is created, since onViewCreated reads url when building the ad configuration. onStop
 * stops the ad view when the fragment stops.
 */
package com.landato.liveplus.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.adtech.mobilesdk.publisher.configuration.AdtechAdConfiguration;
import com.adtech.mobilesdk.publisher.view.AdtechInterstitialView;
import com.adtech.mobilesdk.publisher.view.AdtechInterstitialViewCallback;
import com.adtech.mobilesdk.publisher.view.OpenLandingPageListener;
import com.landato.liveplus.R;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class IntersticialAdTechFragment extends RoboFragment {

	private CallBack callBack;

	@InjectView(R.id.ad_interstitial)
	private AdtechInterstitialView adtechView;

	/**
	 * Alias set by setUp and applied to the ad configuration; it stays null if setUp is not called
	 * first.
	 */
	private String url;

	public static interface CallBack {
		void interstitialCallback();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Refuses to attach to a host that cannot be notified when the ad ends.
		if (!(activity instanceof CallBack)) {
			throw new ClassCastException(activity.toString());
		}
		this.callBack = (CallBack) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_intercticial, container,
				false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		final AdtechAdConfiguration adtechAdConfiguration = new AdtechAdConfiguration(
				"com.landato.liveplusandroid");
		// Uses the alias passed to setUp; the domain and ids below are the same for every ad.
		adtechAdConfiguration.setAlias(url);

		adtechAdConfiguration.setDomain("a.adtech.de");
		adtechAdConfiguration.setNetworkId(1215);
		adtechAdConfiguration.setSubnetworkId(1);
		adtechView.setAdConfiguration(adtechAdConfiguration);
		adtechView.setViewCallback(adtechInterstitialCallback);
		// Loading starts as soon as the view exists, and results come back through
		// adtechInterstitialCallback.
		adtechView.load();

	}

	// Interactions with interstitial views (ad opening landing page, etc.) are
	// also communicated using a callback:

	private AdtechInterstitialViewCallback adtechInterstitialCallback = new AdtechInterstitialViewCallback() {

		@Override
		public void onAdSuccess() {
		}

		@Override
		public void onAdFailure() {
		}

		@Override
		public void onAdDefault() {
		}

		// Leaving through the ad and dismissing it both hand control back to the host; success,
		// failure and default events are ignored.
		@Override
		public void onAdLeave() {
			callBack.interstitialCallback();
		}

		@Override
		public boolean shouldInterceptLandingPageOpening(String url,
				OpenLandingPageListener.NonModalLandingPageHandlerCallback arg1) {
			// Returning false leaves the opening of the landing page to the ad view.
			return false;
		}

		@Override
		public void onAdDismiss() {
			callBack.interstitialCallback();
		}

		@Override
		public void onCustomMediation() {

		}
	};

	public void setUp(String url) {
		this.url = url;
	}

	@Override
	public void onStop() {
		Log.i("stp", "je stop");
		// The injected view is checked for null before it is stopped.
		if(adtechView!=null){
			adtechView.stop();
		}
		super.onStop();
	}

}
