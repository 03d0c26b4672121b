// Stand-in for the ad SDK, which no registry serves: a VideoView that keeps a fullscreen flag.
package com.adtech.mobilesdk.publisher.vast;

import android.content.Context;
import android.widget.VideoView;

public class AdtechVideoView extends VideoView {
	private boolean fullscreen;

	public AdtechVideoView(Context context) {
		super(context);
	}

	public boolean isFullscreen() {
		return fullscreen;
	}

	public void setFullscreen(boolean fullscreen) {
		this.fullscreen = fullscreen;
	}
}
