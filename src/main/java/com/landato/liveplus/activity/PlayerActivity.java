/*
 * Builds its whole screen from one AdtechVideoView, attaches a CustomMediaController with a
 * fullscreen button, and starts the url passed in EXTRA_URL.
 */
package com.landato.liveplus.activity;

import android.net.Uri;
import android.os.Bundle;

import com.adtech.mobilesdk.publisher.vast.AdtechVideoView;
import com.landato.liveplus.fragment.CustomMediaController;

/**
 * Plays one video url in the ad SDK's video view, with a fullscreen button in its controller.
 */
public class PlayerActivity extends BaseActivity {

	public static final String EXTRA_URL = "url";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AdtechVideoView videoView = new AdtechVideoView(this);
		setContentView(videoView);
		CustomMediaController controller = new CustomMediaController(this);
		controller.generateFullScreenButton(true);
		// The controller and the view are tied to each other before start, so the controller's
		// buttons act on this view.
		controller.setAdTechVideoView(videoView);
		videoView.setMediaController(controller);
		// The intent must carry EXTRA_URL; Uri.parse throws a NullPointerException on a missing
		// extra.
		videoView.setVideoURI(Uri.parse(getIntent().getStringExtra(EXTRA_URL)));
		videoView.start();
	}
}
