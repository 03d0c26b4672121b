package com.akamai.media;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.akamai.utils.Utils;

/**
 * Hosts one player view as child 0, sizes it to the container and centres it.
 */
public class VideoPlayerContainer extends ViewGroup 
{
	public static final int MODE_NONE = 0;
	public static final int MODE_SOFTWARE = 1;
	public static final int MODE_HARDWARE = 2;
	public static final int MODE_NATIVE = 3;
	public static final int MODE_AUTOMATIC = 4;
	
	private VideoPlayerView mVideoPlayerObject = null;
	private int mCurrentMode = MODE_NONE;
	
	public VideoPlayerContainer(Context context) 
	{
		super(context);
	}
	
	
	/**
	 * The inflation constructor starts in software mode. The code constructor creates no player,
	 * so getVideoPlayer() returns null until setMode is called.
	 */
	public VideoPlayerContainer(Context context, AttributeSet attrs)
	{
		super(context, attrs); 
		
		setMode(MODE_SOFTWARE);
	}
	
	@Override 
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		int totalWidth = MeasureSpec.getSize(widthMeasureSpec);
		int totalHeight = MeasureSpec.getSize(heightMeasureSpec);

		if (getChildCount() > 0)
		{
			View child = getChildAt(0);
			// OR-ing the mode with the size builds an exact measure spec, forcing the child to the
			// full container size.
			child.measure(MeasureSpec.EXACTLY | totalWidth, MeasureSpec.EXACTLY| totalHeight);
			setMeasuredDimension(child.getMeasuredWidth(), child.getMeasuredHeight());
		}
		else
		{
			setMeasuredDimension(totalWidth, totalHeight);
		}
	}

	@Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) 
	{
        final int count = getChildCount();

        // The child is positioned on every layout, so a player that setMode adds while the bounds
        // stay the same is laid out too.
        if (count > 0)
        {
        	int parentWidth = getMeasuredWidth();
        	int parentHeight = getMeasuredHeight();
        	
    		View child = getChildAt(0);
        	
    		int width = child.getMeasuredWidth();
    		int height = child.getMeasuredHeight();
    		
    		int childL=((parentWidth - width)/2);
    		int childR= childL + width;
    		
    		int childT = ((parentHeight - height)/2); 
    		int childB = childT + height;
    		child.layout(childL,childT, childR, childB);
        }
    }	
	
	public VideoPlayerView getVideoPlayer() 
	{
		return mVideoPlayerObject;
	}
	
	public void setMode(int initMode) 
	{
		// Choosing the current mode again does nothing. Switching stops and discards the old
		// player, and its listeners and settings are not carried over. Until a new player is
		// created the mode is MODE_NONE.
		if(initMode != mCurrentMode)
		{
			if(mVideoPlayerObject != null)
			{
				mVideoPlayerObject.stop();
				
				removeAllViews();
				
				mVideoPlayerObject = null;
				mCurrentMode = MODE_NONE;
		    }
			
			if(initMode == MODE_SOFTWARE)
			{
				setSoftwareDecoding();
			}
			else if(initMode == MODE_HARDWARE)
			{
				setHardwareDecoding();
			}
			else if(initMode == MODE_AUTOMATIC)
			{
				// Software decoding needs more than one core and more than 1300 BogoMIPS.
				// mCurrentMode ends up SOFTWARE or HARDWARE, never AUTOMATIC. Any other mode value
				// removes the player and leaves mCurrentMode at MODE_NONE.
				if(Utils.getCPUBogoMips() > 1300 && Utils.getCPUCores() > 1)
				{
					setSoftwareDecoding();
				}
				else
				{
					setHardwareDecoding();
				}
			}
			
			requestLayout();
		}
		else
		{
			Log.d("VideoPlayerContainer", "Player already running in the selected mode");
		}

	}
	
	public int getMode()
	{
		return mCurrentMode;
	}
	
	private void setSoftwareDecoding()
	{
		mCurrentMode = MODE_SOFTWARE;
		
		VideoPlayerViewSoftware videoPlayerView = new VideoPlayerViewSoftware(getContext());
		
		mVideoPlayerObject = videoPlayerView;
		
		addView(videoPlayerView);
		
		Log.d("VideoPlayerContainer", "Created software version of the player");
	}
	
	private void setHardwareDecoding()
	{
		mCurrentMode = MODE_HARDWARE;
		
		VideoPlayerViewHardware videoPlayerView = new VideoPlayerViewHardware(getContext());

		mVideoPlayerObject = videoPlayerView;
		
		addView(videoPlayerView);
		
		Log.d("VideoPlayerContainer", "Created hardware version of the player");
	}

}
