/*
 * A MediaController that, when enabled, adds a button that toggles fullscreen on an AdTech video
 * view. The button is built only in setAnchorView, so generateFullScreenButton(true) must be
 * called before it. setAdTechVideoView must be called before the button is tapped.
 */
package com.landato.liveplus.fragment;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;

import com.adtech.mobilesdk.publisher.vast.AdtechVideoView;
import com.landato.liveplus.R;

public class CustomMediaController extends MediaController{
	private static final String LOG_TAG = "-----";
	private AdtechVideoView adTechVideoView;
	private boolean generateFullScreenButton;

	public CustomMediaController(Context context) {
		super(context);
	}

	
	@Override
    public void setAnchorView(View view) {
        super.setAnchorView(view);
        
        if (generateFullScreenButton){
			
			Button fullScreenButton = new Button(getContext(), null, android.R.style.MediaButton);
			fullScreenButton.setBackgroundResource(R.drawable.ic_media_fullscreen_drawable);
			
		
			// Tries to add the button to the controller's button row, taken to be the first child
			// of its first child. If the layout differs, the cast or lookup throws and the button
			// is placed top-right over the controller instead.
			try {
				LinearLayout shittyLinearLayout = (LinearLayout) getChildAt(0);
				LinearLayout buttonBarLayout = (LinearLayout) shittyLinearLayout.getChildAt(0);
				
				buttonBarLayout.addView(fullScreenButton);
			} catch (Throwable t) {
				Log.e(LOG_TAG, "could not set the fullscreen button size", t);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.TOP | Gravity.RIGHT;
				addView(fullScreenButton, params);
			}
			
			fullScreenButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The current state is read at click time, so each tap flips fullscreen on or
					// off.
					boolean fullscreen = adTechVideoView.isFullscreen();
					Log.d(LOG_TAG, "CustomMediaController fullscreen button clicked: toggling from fullscreen=" + fullscreen + " to " + !fullscreen);
					adTechVideoView.setFullscreen(!fullscreen);
				}
			});
		}
        
    }
	
	public void setAdTechVideoView(AdtechVideoView adTechVideoView){
		this.adTechVideoView = adTechVideoView;
		
	}

	public void generateFullScreenButton(boolean b) {
		this.generateFullScreenButton = b;
	}
}
