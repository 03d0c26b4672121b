/*
 * Connects a GLSurfaceView render loop to a native playback engine, loaded from the library named
 * in the static block, and turns engine state into listener events and analytics calls. playUrl
 * stores the URL and starts the engine at once if the surface size is known, or defers the start
 * until onSurfaceChanged supplies it. Each onDrawFrame renders through renderFrame, updates FPS
 * figures and checks for start, finish, error, rebuffering and bitrate changes. Flags make each of
 * these fire once per transition. fireEvent first informs the optional analytics plugin and then
 * each listener in the order they were added.
 */
package com.akamai.media;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;

import com.akamai.android.analytics.AnalyticsPlugin;
import com.akamai.android.analytics.EndReasonCodes;
import com.akamai.android.analytics.ErrorCodes;
import com.akamai.android.analytics.PluginCallBacks;

import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Date;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class PlayerRenderer implements  GLSurfaceView.Renderer 
{
	static 
	{
        System.loadLibrary("android_playerV3");
    }
	/**
	 * Duplicates are kept, so a listener added twice receives every event twice.
	 */
	private ArrayList<IPlayerEventsListener> mListeners;
	/**
	 * Set when START_PLAYING fires; getTimePositionAsDate adds the stream position to it, and it
	 * stays null until then.
	 */
	private Date mInitPlaybackDate;
	/**
	 * Whole seconds of the last reported position, since the double position is cast to long. It
	 * is reset to -1 on start so the first reading always differs.
	 */
	private long mLastTimeReported; 
	private Boolean mPlayingSent =false;
	/**
	 * Starts true so that FINISHED cannot fire before a START_PLAYING has cleared it.
	 */
	private Boolean mFinishSent = true; 
	private AudioController mAudioController = new AudioController();
	private String mUrl = "";
	/**
	 * Lets the anonymous analytics callbacks reach the renderer's own isPlaying and isLive instead
	 * of the same-named callback methods.
	 */
	private PlayerRenderer mThis;
	private int mFrameCount = 0;
	private long mFPS = 0;
	private long mAvgFPS = 0;
	private long mAvgFPSCount = 0;
	private long mStartTime = 0;
	/**
	 * Width and height stay 0 until the first onSurfaceChanged, and playUrl defers playback while
	 * either is 0.
	 */
	private int mWidth = 0;
	private int mHeight = 0;
	/**
	 * True between a START_REBUFFERING and its END_REBUFFERING, so each is sent once per stall.
	 */
	private boolean mBuffering = false;
	private boolean mPendingPlay = false;
	/**
	 * Set to 1 once ERROR fires, which stops start and error detection until playInternal resets
	 * it to 0.
	 */
	private int mError = 0;
	/**
	 * -1 means no bitrate has been sampled yet; the first sample is stored without sending SWITCH.
	 */
	private long mLastBitrate = -1;
	
	/**
	 * Null until setMediaAnalyticsConfigUrl runs, and every analytics call checks for null first.
	 */
	public AnalyticsPlugin mAnalyticsPlugin = null;
	private Context mContext = null;
	
	public PlayerRenderer(Context context)
	{
		mContext = context;
		mListeners = new ArrayList<IPlayerEventsListener>();
		// The user agent is handed to the native engine here, before any playUrl can start it.
		mAudioController.InitializeAudioInterface();
		setUserAgent(getUserAgentString());
		
		mThis = this;
	}

	public void setEventsListener(IPlayerEventsListener player)
	{
		mListeners.add(player);
	}
	
	
	/**
	 * Only START_PLAYING, FINISHED, ERROR, both rebuffering events and SWITCH reach analytics.
	 * POSITION_UPDATE, LOADING and SIZE_CHANGE go to listeners only.
	 */
	public void fireEvent(int iEventType)
	{
		if(mAnalyticsPlugin != null)
		{
			switch(iEventType)
			{
			case IPlayerEventsListener.PLAYER_EVENT_TYPE_START_PLAYING:
		        // "L" when the native engine reports live, otherwise "O".
		        mAnalyticsPlugin.setData("deliveryType", isLive() ? "L" : "O");
		        
				mAnalyticsPlugin.handlePlay();						
			break;
			case IPlayerEventsListener.PLAYER_EVENT_TYPE_FINISHED:
				mAnalyticsPlugin.handlePlayEnd(EndReasonCodes.Play_End_Detected.toString());
			break;
			case IPlayerEventsListener.PLAYER_EVENT_TYPE_ERROR:
				 mAnalyticsPlugin.handleError(ErrorCodes.Stream_Not_Found.toString());
			break;
			case IPlayerEventsListener.PLAYER_EVENT_TYPE_START_REBUFFERING:
				mAnalyticsPlugin.handleBufferStart();
			break;
			case IPlayerEventsListener.PLAYER_EVENT_TYPE_END_REBUFFERING:
				mAnalyticsPlugin.handleBufferEnd();
			break;
			case IPlayerEventsListener.PLAYER_EVENT_TYPE_SWITCH:
				// The bitrate is read from the engine at the moment the event fires, not the value
				// onDrawFrame compared.
				mAnalyticsPlugin.handleSwitchedTo(getCurrentBitrate());
			break;
			}
		}
		
		for(int i=0;i<mListeners.size();i++)
		{
			mListeners.get(i).onPlayerEvent(iEventType);
		}
	}
	
	public String getUrl()
	{
		return mUrl;
	}
	
	public int getWidth()
	{
		return mWidth;
	}
	
	public int getHeight()
	{
		return mHeight;
	}
	
	@Override
		public void onDrawFrame(GL10 gl) 
		{
			// Runs on the first frame and then every 15 frames. The count is reset after each run,
			// so the FPS uses the 15 intervals since the last run. Example: 15 frames in 500 ms
			// gives 500/15 ≈ 33.3 ms per frame, so mFPS = 30.
			if((mFrameCount % 15) == 0)
			{
				// Skipped on the very first frame, when mFrameCount is 0 and mStartTime is not yet
				// set; that pass only starts the timer.
				if(mFrameCount > 1)
				{
					float time = System.currentTimeMillis() - mStartTime;
					// If 15 frames take under 1 ms, mFPS keeps its previous value, which is still
					// added to the average.
					if(time > 0)
						mFPS = (long)(1000 / (time / mFrameCount));
					mAvgFPS += mFPS;
					mAvgFPSCount++;
					
					// Position updates are checked only every 15 frames, only while playing, not
					// paused and not finished, and only when the whole-second position changed.
					if(mPlayingSent && !isFinished() && !isPaused())
					{
						long timePos = (long)getTimePosition();
						if(mLastTimeReported != timePos)
						{
							Log.d("EVENST", "Time: " + getTimePosition());
							// A drop from above 1 to exactly 1 is only logged. For example, last
							// 42 then 1 sends nothing and keeps 42, so the next reading of 43
							// fires normally.
							if(mLastTimeReported > 1 && timePos == 1)
							{	
								Log.d("Android SDK", "PTS disadjusment while switching");
							}
							else
							{
								mLastTimeReported = (long)getTimePosition();
								fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_POSITION_UPDATE);
							}
						}
					}
				}
				
				mFrameCount = 0;
				mStartTime =  System.currentTimeMillis();
			}
			
			// A finish takes priority over start detection. Clearing mPlayingSent lets a later
			// playback send START_PLAYING again.
			if(isFinished() && !mFinishSent)
			{
				mPlayingSent = false;
				mFinishSent = true;
				fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_FINISHED);
			}
			else if(!mPlayingSent && mError == 0) 
			{			
				if(isPlaying())
				{
					mPlayingSent = true;
					mFinishSent = false;
					// This is the native two-argument overload, which passes the stored surface
					// size to the engine when playback begins; it is not the GL callback.
					onSurfaceChanged(mWidth, mHeight);
					fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_START_PLAYING);
					mInitPlaybackDate = new Date();
					mLastTimeReported = -1; 
				}
				else if(isError())
				{
					mError = 1;
					mPlayingSent = false;
					fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_ERROR);
				}
			}
			
			// A negative result counts as buffering. Only the change into or out of that state
			// fires an event.
			if(renderFrame() < 0)
			{
				if(!mBuffering)
				{
					mBuffering = true;
					fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_START_REBUFFERING);
				}
			}
			else
			{
				if(mBuffering)
				{
					mBuffering = false;
					fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_END_REBUFFERING);
				}
			}
			
			// Sampled every frame, so a bitrate change is reported on the first frame after the
			// engine reports it.
			long currentBitrate = getCurrentBitrate();
			
			if(mLastBitrate == -1)
				mLastBitrate = currentBitrate;
			else if(mLastBitrate != currentBitrate)
			{
				mLastBitrate = currentBitrate;
				fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_SWITCH);
			}
			
			mFrameCount++;
		}

		/**
		 * If several URLs are set before the surface has a size, only the last one is played,
		 * because mUrl is overwritten.
		 */
		public void playUrl(final String sInUrl)
		{
			mUrl = sInUrl;
			if(mWidth != 0 && mHeight != 0)
				playInternal(mWidth, mHeight, mUrl);
			else
				mPendingPlay = true;
		}
		
		
		private void playInternal(int iWidth, int iHeight, String sInUrl)
		{
			Log.d("playInternal", "Url to play: " + sInUrl);
			
			// An empty URL, including the "" left by stop, starts nothing and sends no LOADING.
			// After init, both start flags are cleared so onDrawFrame can detect START_PLAYING or
			// ERROR again.
			if(sInUrl.length() > 0)
			{
				fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_LOADING);
				initPlayerEngine(iWidth,iHeight,sInUrl);
				mPlayingSent =false;
				mError = 0;
			}
		}
		
		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) 
		{
			Log.d("AkamaiPlayer", "Surface Change!");

			if(mWidth != width || mHeight != height)
			{
				mWidth = width;
				mHeight = height;
			}
			
			// A deferred play starts with the new size. Otherwise the engine is told the size
			// through the native overload. SIZE_CHANGE fires in both cases.
			if(mPendingPlay)
			{
				mPendingPlay = false;
				playInternal(mWidth,mHeight,mUrl);
			}
			else
			{
				Log.d("AkamaiPlayer","Updating surface");
				onSurfaceChanged(width, height);
			}
			
			fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_SIZE_CHANGE);	
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) 
		{
		}
		
		public void pause()
		{
			// togglePauseCommand flips state, so the isPaused check keeps a repeated pause from
			// resuming playback, and resume does the same in reverse.
			if(!isPaused())
			{
				togglePauseCommand();
				if(mAnalyticsPlugin != null)
					mAnalyticsPlugin.handlePause();
			}
		}
		
		public void resume()
		{
			if(isPaused())
			{
				togglePauseCommand();
				if(mAnalyticsPlugin != null)
					mAnalyticsPlugin.handleResume(false);
			}
		}
		
		/**
		 * Analytics hears Application_Close before the engine is terminated. The URL is cleared
		 * first, so a later surface change cannot restart it.
		 */
		public void stop()
		{
			mUrl = "";
			Log.d("stop", "Url reset");
			if(mAnalyticsPlugin != null)
				mAnalyticsPlugin.handlePlayEnd(EndReasonCodes.Application_Close.toString());
			
			terminatePlayerEngine();				
		}
		
		/**
		 * For example, with playback started at time T and a position of 90.7 s, the cast gives
		 * 90, so the result is T + 90000 ms.
		 */
		public Date getTimePositionAsDate()
		{
			Date res;
			if (mInitPlaybackDate == null)
				res = null;
			else {
				res = new Date();
				res.setTime(mInitPlaybackDate.getTime()
						+ ((long) getTimePosition() * 1000));
			}

			return res;
		}
		
		public long getFPS()
		{
			return mFPS;
		}
		
		public long getAvgFPS()
		{
			// Integer mean of the 15-frame FPS samples; it returns 0 before the first sample.
			return (mAvgFPSCount == 0)?0:(mAvgFPS / mAvgFPSCount);
		}
		
		private String getUserAgentString()
	   {  		
			// Combines the API VERSION with the OS release, device name and CPU ABI reported by
			// Build.
			return String.format("Android SDK SW (%s; %s; %s; %s)", VideoPlayerView.VERSION, Build.VERSION.RELEASE, Build.DEVICE, Build.CPU_ABI);
	   }
		
		public void setMediaAnalyticsConfigUrl(String configUrl)
		{
			// Each call builds a new plugin and replaces the previous one, then starts its session
			// with the callbacks below.
			mAnalyticsPlugin = new AnalyticsPlugin(mContext,configUrl);
			mAnalyticsPlugin.setData("device", "Android");
			mAnalyticsPlugin.handleSessionInit(mMediaAnalyticsCallbacks,false);
		}
		
		public void setMediaAnalyticsData(String key, String value)
		{
			// Data set before setMediaAnalyticsConfigUrl is dropped, because no plugin exists yet.
			if(mAnalyticsPlugin != null)
				mAnalyticsPlugin.setData(key, value);
		} 
	
		/**
		 * Implemented in the native library loaded by the static block.
		 */
		protected native int initPlayerEngine(int surface_width, int surface_height,String urlToPlay);
	    protected native int renderFrame();
	    public native int terminatePlayerEngine();
	    public native void setNetSessionMode(int mode); 
	    public native void onSurfaceChanged(int w, int h);
	    public native double getTimePosition();
	    public native double getEncodedFPS();
	    public native int getDuration();
	    public native String getServerIp();
	    public native int getServerPort();
	    public native int getLastHttpErrorCode();
	    public native int getLastErrorCode();
	    public native int getBitratesCount();
		public native int getBitrateByIndex(int index);
		public native int getIndexByBitrate(int bitrate);
		public native String getStreamsInfo();
		public native int getBitratesSwitchesUp();
		public native int getBitratesSwitchesDown();
		public native int getRebuffers();
		public native double getRebufferingTime();
		public native double getBufferingPercentage();
		public native int getBytesLoaded();
		public native int getCurrentBitrate();
	    public native String getProtocol();
	    public native void setRebufferingMode(int mode);
	    public native void setUseMultiThread(boolean useMultiThread);
	    public native void setDropFrames(boolean drop);
	    //variable to enable SLog in the engine
	    public native void setLogEnabled(boolean bLog);
	    public native void setVideoQuality(int quality);
	    public native boolean isSeeking();
	    public native void seek(int time, int dvrOption);
	    public native void seekToLive();
	    public native long getDVRLength();
	    public native int getVideoWidth();
	    public native int getVideoHeight();
	    public native void toggleFullscreen();
	    public native boolean isFullScreen();
	    public native void setManualSwithing(boolean manual);
	    public native void setBitrateToPlay(int bitrateValue);
	    public native void togglePauseCommand();
	    public native void switchBitrateUp();
	    public native void setUserAgent(String userAgent);
	    public native void switchBitrateDown();
	    public native int getLastMeasuredBandwidth();
	    public native boolean isPlaying();
	    public native boolean isPaused();
	    public native boolean isFinished();
	    public native boolean isError();
	    public native boolean isLive();
	    public native void setRebufferingSize(int bufferSize);
	    public native void setUseBufferingWhenStarting(boolean useBufferingWhenStarting);
	    public native void setHLSStartingAlgorithm(int algorithm);
	    public native void setMaxBitrate(long maxBitrate);
	    public native void setDefaultAudioConfig(int sampleRate, int channelCount);
	    public native void setDisableDynamicAudioFeature(boolean disabled);
	    public native void setAdjustTimestamps(boolean adjustTimestamps);
	    public native void setAvoidAudioOnlyStreams(boolean avoid);
	    public native void setDropWrongTimestampPacketsMode(int mode);
	    public native boolean isAudioOnly();
	    public native String getNativeComponentVersion();
	    
	    public native void captureFrame(ShortBuffer buffer, int width, int height);
	    
	    //Analytics Plugin Call backs
	    private PluginCallBacks mMediaAnalyticsCallbacks = new PluginCallBacks() {
	    			    		
	    		public boolean isPlaying() {
	    			return mThis.isPlaying();
	    		}
	    		
	    		public boolean isLive() {
	    			// Treats a duration of 0 as live, unlike the native isLive used for
	    			// deliveryType in fireEvent.
	    			return mThis.getDuration() == 0;
	    		}
	    		
	    		public String videoSize() {
	    			return new StringBuilder().append(mThis.getVideoWidth()).append("x").append(mThis.getVideoHeight()).toString();
	    		}
	    		
	    		public String viewSize() {
	    			return new StringBuilder().append(mThis.getWidth()).append("x").append(mThis.getHeight()).toString();
	    		}
	    		
	    		public String streamURL() {
	    			return mUrl;
	    		}
	    		 
	    		public float streamLength() {
	    			return mThis.getDuration() * 1000.0F;
	    		}
	    		
	    		public float streamHeadPosition() {
	    			return (float)mThis.getTimePosition() * 1000.0F;
	    		}
	    		
	    		public String serverIP() {
	    			// Formatted as "ip:port".
	    			return new StringBuilder().append(mThis.getServerIp()).append(":").append(mThis.getServerPort()).toString();
	    		}
	    		
	    		public float playBackRate() {
	    			// Reports the engine's current bitrate as the playback rate.
	    			return mThis.getCurrentBitrate();
	    		}
	    		
	    		// Not supported
	    		public int droppedFrames() {
	    			return 0;
	    		}
	    		
	    		public long bytesLoaded() {
	    			return mThis.getBytesLoaded();
	    		}
	    		
	    		public float getFps() {
	    			return mThis.getFPS();
	    		}
	    	};
}
