// Stand-in for the ad SDK, which no registry serves: a plain view that shows the word "Ad" and, once loaded, is dismissed by a tap; it
// fetches no ad.
package com.adtech.mobilesdk.publisher.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.adtech.mobilesdk.publisher.configuration.AdtechAdConfiguration;

public class AdtechInterstitialView extends TextView {
	private AdtechAdConfiguration configuration;
	private AdtechInterstitialViewCallback callback;

	public AdtechInterstitialView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.DKGRAY);
		setTextColor(Color.WHITE);
	}

	public void setAdConfiguration(AdtechAdConfiguration configuration) {
		this.configuration = configuration;
	}

	public void setViewCallback(AdtechInterstitialViewCallback callback) {
		this.callback = callback;
	}

	public void load() {
		setText("Ad " + configuration);
		callback.onAdSuccess();
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setOnClickListener(null);
				callback.onAdDismiss();
			}
		});
	}

	public void stop() {
		setOnClickListener(null);
	}
}
