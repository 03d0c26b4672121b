/*
 * Plays HLS streams through the platform MediaPlayer on this SurfaceView, while a bound local HLS
 * service downloads the playlists and segments and serves them back at a fixed local RTSP path.
 * playUrl checks the license, resets the per-session state, rebinds the service if needed and
 * waits for a sized surface. mPlayTask then sends MSG_LOAD_MAIN_PLAYLIST, and IncomingHandler
 * receives the variants, picks a starting index, sends MSG_START_PLAY and prepares the player once
 * MSG_PLAY_IS_STARTED arrives. Seeks, bitrate switches and live recovery each release the player,
 * build a new one and ask the service to reposition; mClosingPreviousSession marks that teardown
 * so onError absorbs its errors. Each event goes first to the optional analytics plugin and then
 * to every registered listener, on the handlers' thread.
 */
package com.akamai.media;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.akamai.android.analytics.AnalyticsPlugin;
import com.akamai.android.analytics.EndReasonCodes;
import com.akamai.android.analytics.ErrorCodes;
import com.akamai.android.analytics.PluginCallBacks;
import com.akamai.media.exceptions.BitrateNotSupportedException;
import com.akamai.media.hls.AkamaiHLSService;
import com.akamai.media.hls.BandwidthManager;
import com.akamai.media.hls.VariantItem;
import com.akamai.utils.LicenseManager;
import com.akamai.utils.LogManager;
import com.akamai.utils.Utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class VideoPlayerViewHardware extends SurfaceView implements VideoPlayerView, SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener {
	private static final String TAG = "Android SDK HW - VideoPlayerView";
	/**
	 * The local address the service serves the stream on; getMediaServerPath returns it as the
	 * data source for every prepare, the first one and each one after a seek.
	 */
	private static final String RTSP_PATH = "rtsp://localhost:7655/hls_stream.mp4";
	/**
	 * What codes mPlayHandler handles: MSG_PROGRESS drives the half-second polling loop started by
	 * startVideoPlayback.
	 */
	private static final int MSG_PROGRESS = 1;
	private static final int MSG_LICENSE_TRIAL_EXPIRATION = 2;
	/**
	 * A bound in bits per second for the fallback choice in calculateStartingBitrate: only
	 * variants strictly below it, and below mMaxBitrate, can be picked there.
	 */
	private static final int AKAMAI_STARTING_ALGORITHM_BITRATE = 300000;
	
	//Needed to get width and height of the view
	private VideoPlayerViewHardware mThis = this;
	
	/**
	 * The holder given to setDisplay before each prepare and resized with setFixedSize once the
	 * video size is known.
	 */
	private SurfaceHolder mVideoSurfaceHolder;
	/**
	 * Surface size from surfaceChanged. While either is zero, playUrl cannot start and leaves
	 * mPendingPlay set for surfaceChanged to act on.
	 */
	private int mWidth = 0;
	private int mHeight = 0;
	/**
	 * Video size in pixels from onPrepared and onVideoSizeChanged; onMeasure and the
	 * FULLSCREEN_MODE_NONE layout use it directly.
	 */
	private int mVideoWidth = 0;
	private int mVideoHeight = 0;
	/**
	 * Display size in pixels and density in dpi, read once in initialize; they stay zero if the
	 * display is not available, and isBitrateResolutionSupported accepts every variant when the
	 * density is zero.
	 */
	private int mMaxScreenWidth = 0;
	private int mMaxScreenHeight = 0;
	private int mScreenDensity = 0;
	/**
	 * Set when playUrl runs before the surface has a size. It is read and cleared under
	 * synchronized(this) in both playUrl and surfaceChanged, so the play task is posted by one of
	 * them.
	 */
	private boolean mPendingPlay = false;
	private boolean mIsVideoSizeKnown = false;
	/**
	 * Comes from the result of MSG_PLAY_IS_STARTED and chooses the live or VOD path in position
	 * updates, seek, pause, resume and completion handling.
	 */
	private boolean mIsLiveStream = false;
	/**
	 * Null after stop(). A seek, a bitrate switch or a live recovery releases it and builds a new
	 * instance through initializeMediaPlayer, so every instance gets this view's listeners.
	 */
	private MediaPlayer mMediaPlayer;
	private int mFullscreenMode = FULLSCREEN_MODE_KEEP_ASPECT_RATIO;
	private String mStreamUrl = "";
	/**
	 * Filled by the background thread in loadServerParameters, so they can still hold the previous
	 * stream's values for a moment after playUrl. URL.getPort gives -1 when the URL names no port.
	 */
	private String mServerIp = "";
	private int mServerPort = 80;
	/**
	 * Variants from the last loaded playlist, sorted with VariantItem's own ordering. It is null
	 * until the first MSG_MAIN_PLAYLIST_IS_LOADED, and the switching and start-index methods index
	 * it without a null check, so they need a loaded playlist.
	 */
	private VariantItem[] mAvailableBandwidths;
	/**
	 * Both are set in onServiceConnected and cleared on disconnect or in stop(); mBound gates
	 * mPlayTask and the unregister step in stop().
	 */
	private Messenger mService = null;
	private boolean mBound = false;
	/**
	 * Sent as replyTo with every request, so the service's answers reach IncomingHandler.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());
	/**
	 * Smooths the MSG_BANDWIDTH_INFO measurements into one estimate; playUrl resets it for each
	 * session.
	 */
	private BandwidthManager mBandwidthManager;
	/**
	 * Position, after sorting, of the variant that the playlist listed first; -1 while unknown.
	 */
	private int mFirstBitrateInPlaylist = -1;
	/**
	 * An index into mAvailableBandwidths, not a rate in bps; getCurrentBitrate turns it into bps.
	 */
	private int mCurrentBitrate = 0;
	private int mCurrentBufferingProgress = 0;
	/**
	 * Set once the view is detached and never cleared; after that mPlayTask returns without doing
	 * anything.
	 */
	private boolean mQuit = false;
	/**
	 * Both come from arg2 of MSG_PLAY_IS_STARTED: mDuration for VOD and mDVRLength for live, and
	 * the other one is zeroed. The analytics callbacks multiply the duration by 1000, as they do
	 * the position in seconds.
	 */
	private int mDuration = 0;
	private int mDVRLength = 0;
	/**
	 * mRebuffering is true from the moment MSG_QUEUED_SEGMENTS starts a rebuffer until it ends;
	 * mLastProcessedBuffers is the service's processed-segment count at that start and sets when
	 * it ends.
	 */
	private boolean mRebuffering = false;
	private int mLastProcessedBuffers = 0;
	/**
	 * Total rebuffering time in whole seconds; each interval is truncated, so 2700 ms adds 2.
	 */
	private double mRebufferingTime = 0;
	private Date mLastRebufferEvent;
	/**
	 * Cap in bps for setBitrateToPlay and the fallback start choice; 2,000,000 until setMaxBitrate
	 * changes it.
	 */
	private int mMaxBitrate = 2000000;
	/**
	 * -1 means no explicit starting index, so calculateStartingBitrate uses its own rules.
	 */
	private int mStartingBitrateIndex = -1;
	private int mLastReportedBandwidth;
	private boolean mErrors = false;
	private int mLastHttpErrorCode = 0;
	private int mLastErrorCode = ERROR_SUCCESS;
	private Context mContext = null;
	private int mRebuffersCount;
	/**
	 * Each event is delivered to every listener in the order they were added; the same listener
	 * added twice is called twice.
	 */
	private ArrayList<IPlayerEventsListener> mListeners = new ArrayList<IPlayerEventsListener>();
	/**
	 * Seconds added to the player's own position, because every rebuilt player starts counting
	 * again from zero. The service's seek and switch replies set it.
	 */
	private int mSeekOffset = 0;
	/**
	 * Set only after the service request was sent, and cleared in startVideoPlayback or
	 * seekRestartFailed. While either is set, pause, seek and switch requests and
	 * MSG_QUEUED_SEGMENTS are ignored.
	 */
	private boolean mIsSeeking = false;
	private boolean mIsSwitchingBitrate = false;
	/**
	 * Live position as last reported by MSG_GET_POSITION_RESULT.
	 */
	private int mPositionInDVR = 0;
	private Date mPositionAsDate = null;
	/**
	 * Running byte total reported with each MSG_BANDWIDTH_INFO.
	 */
	private long mBytesDownloaded = 0;
	/**
	 * True from the start of a teardown until the new player is given its data source; while it is
	 * true, onError reports the error as handled and live completions do not trigger recovery.
	 */
	private boolean mClosingPreviousSession = false;
	/**
	 * Set by MSG_PLAYBACK_FINISHED; getTimePosition then returns the duration, and a VOD
	 * onCompletion fires FINISHED only once it is set.
	 */
	private boolean mPlaybackFinished = false;
	private Boolean mDebuggingActive = false;
	private String mDebugUrl;
	private String mLicense = "";
	private LicenseManager mLicenseManager;
	private boolean mIsLicenseValid = false;
	/**
	 * The player's position in seconds when it was first read after a start, or -1 before that;
	 * subtracting it makes positions begin at mSeekOffset.
	 */
	private int mInitialTime = -1;
	private int mInitialBitrateSelection = HLS_STARTING_ALGORITHM_APPLE;
	/**
	 * Null until setMediaAnalyticsConfigUrl; fireEvent skips every analytics call while it is
	 * null.
	 */
	private AnalyticsPlugin mAnalyticsPlugin = null;
	private int mNetSessionMode = NETSESSION_MODE_DISABLED;
	/**
	 * The last VOD position sent as POSITION_UPDATE; -1 at each playUrl so the first position
	 * always fires. getTimePosition falls back to it when the player throws.
	 */
	private int mLastReportedPosition;
	private Boolean mBitrateProfileProtectionEnabled = false;
	private Boolean mBitrateResolutionProtectionEnabled = false; 	
	
	/**
	 * Retries every 300 ms until the service is bound, then asks it to load the playlist, because
	 * playInternal needs a non-null mService.
	 */
	private Runnable mPlayTask = new Runnable() {

		@Override
		public void run() {
			if(!mQuit) {
				if (mBound) {
					LogManager.log(TAG, "Playing!!!");
					playInternal(mWidth, mHeight, mStreamUrl);
				} else {
				    mPlayHandler.postDelayed(this, 300);
				}
			}
		}
	};
	
	/**
	 * Binding finishes asynchronously after bindService, so mService stays null until
	 * onServiceConnected runs.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			LogManager.log(TAG, "onServiceConnected");
			mService = new Messenger(service);
			mBound = true;
            
            LogManager.log(TAG, "Sending MSG_REGISTER_CLIENT message");
            // Registering mMessenger as the reply target comes before any other request.
            sendMessageToService(AkamaiHLSService.MSG_REGISTER_CLIENT, 0, 0);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			LogManager.log(TAG, "onServiceDisconnected");
			mService = null;
			mBound = false;
		}
	};
	
	/**
	 * A Handler built without a Looper takes the one of the thread that constructs the view, so
	 * the progress loop, the play task and the events it fires run there.
	 */
	private Handler mPlayHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// The loop keeps going while a player exists; stop() sets mMediaPlayer to null, which
			// ends it at the next tick.
			case MSG_PROGRESS:
				if(mMediaPlayer != null) {
					if(isPlaying()) {
						// For live streams the position arrives asynchronously as
						// MSG_GET_POSITION_RESULT. VOD fires a position update only when the
						// whole-second position changes.
						if(isLive()) {
							requestPositionFromService();
						}
						else {
							if(mLastReportedPosition != getTimePosition()) {
								mLastReportedPosition = getTimePosition();
								fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_POSITION_UPDATE);
							}
						}
						
						// A rebuffer still flagged while the player is playing is closed here,
						// adding its whole seconds to mRebufferingTime and firing END_REBUFFERING.
						if(mRebuffering) {
							Date stopEvent = new Date();				
							mRebufferingTime += (stopEvent.getTime() - mLastRebufferEvent.getTime()) / 1000 ;
							mRebuffering = false;
							fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_END_REBUFFERING);
							LogManager.log(TAG, "Out of rebuffering. Is this ok?"); 
						}
					}
					
					// Posts the next tick 500 ms later, so position updates come at most twice a
					// second.
					sendMessageDelayed(obtainMessage(MSG_PROGRESS), 500);
				}
				break;
			// Fires an error and stops the session if a player exists; without a player the
			// message is ignored.
			case MSG_LICENSE_TRIAL_EXPIRATION:
				if(mMediaPlayer != null) {
					fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_ERROR);
					LogManager.error(TAG, "There was an error while playing the stream. Closing...");
					stop();
				}
			}
		}
	};
		
	/**
	 * Callbacks the analytics plugin polls for session data. Times are turned from seconds into
	 * milliseconds, the rate is the current variant's bps, and frame rate and dropped frames are
	 * fixed values.
	 */
	private PluginCallBacks mMediaAnalyticsCallbacks = new PluginCallBacks() 
	{
		public float streamHeadPosition() 
		{
			return mThis.getTimePosition() * 1000.0f;
		}
		
		public float streamLength() 
		{
			return mThis.getDuration() * 1000.0f;
		}
		
		public boolean isPlaying() 
		{
			return mThis.isPlaying();
		}
		
		public float getFps() 
		{
			return 25.0f;
		}
		
		public String videoSize() 
		{
			return new StringBuilder(String.valueOf(mThis.getVideoWidth())).append("x")
					.append(mThis.getVideoHeight())
					.toString();
		}
		
		public String viewSize() 
		{
			return new StringBuilder(String.valueOf(mThis.getWidth())).append("x")
					.append(mThis.getHeight())
					.toString();
		}
		
		public String serverIP() 
		{
			return new StringBuilder(String.valueOf(mThis.getServerIp()))
					.append(":")
					.append(mThis.getServerPort())
					.toString();
		}
		
		public float playBackRate() 
		{
			return mThis.getCurrentBitrate();
		}
		
		public boolean isLive() 
		{
			return mIsLiveStream;
		}
		
		public long bytesLoaded() 
		{
			return mThis.getBytesLoaded();
		}
		
		public int droppedFrames() 
		{
			return 0;
		}

		public String streamURL() 
		{
			return mStreamUrl;
		}
	}; 
	
	/**
	 * All three constructors end in initialize, so the view is set up the same way whether it is
	 * built in code or inflated.
	 */
	public VideoPlayerViewHardware(Context context) {
		super(context);
		
		initialize(context);
	}
	
	public VideoPlayerViewHardware(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initialize(context);
	}
	
	public VideoPlayerViewHardware(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initialize(context);
	}
	
	/**
	 * Sets up the surface callbacks, the license and bandwidth managers, the display metrics used
	 * for resolution checks, focus and a first player, then binds the service.
	 */
	private void initialize(Context context) {
		mContext = context;
		mThis = this;
		mVideoSurfaceHolder = getHolder();
		mVideoSurfaceHolder.addCallback(this);
		// Older Android versions need push buffers for MediaPlayer video output; newer ones set
		// the surface type themselves.
		mVideoSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		mLicenseManager = new LicenseManager(mContext);
		mBandwidthManager = new BandwidthManager();
		
		WindowManager wndManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if(wndManager != null) {
			Display defaultDisplay = wndManager.getDefaultDisplay();
			if(defaultDisplay != null) {
				// These follow the orientation the display is in at this moment;
				// isBitrateResolutionSupported turns them into landscape order before comparing.
				mMaxScreenWidth = defaultDisplay.getWidth();
				mMaxScreenHeight = defaultDisplay.getHeight();
				
				DisplayMetrics metrics = new DisplayMetrics();
				defaultDisplay.getMetrics(metrics);
				mScreenDensity = metrics.densityDpi;
			}
			
			LogManager.log(TAG, "Display dimensions " +  mMaxScreenWidth + "x" + mMaxScreenHeight);
		}
		
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		
		initializeMediaPlayer();
			
		// If binding fails, mBound never becomes true and mPlayTask keeps retrying every 300 ms.
		if(!context.bindService(new Intent(context, AkamaiHLSService.class), mConnection, Context.BIND_AUTO_CREATE)) {
			LogManager.error(TAG, "Failed to bind a service");
		}
	}
	
	/**
	 * The listeners belong to each instance, so they are registered again for every new player
	 * after a seek, switch or recovery.
	 */
	private void initializeMediaPlayer() {
		mMediaPlayer = new MediaPlayer();
    	mMediaPlayer.setOnPreparedListener(this);
    	mMediaPlayer.setOnVideoSizeChangedListener(this);
    	mMediaPlayer.setOnErrorListener(this);
    	mMediaPlayer.setOnInfoListener(this);
    	mMediaPlayer.setOnCompletionListener(this);
    	mMediaPlayer.setOnBufferingUpdateListener(this);
    	mMediaPlayer.setScreenOnWhilePlaying(true);
    	
    	setKeepScreenOn(true);
	}
	
	@Override
	public void playUrl(String sInUrl) {
		Log.d(TAG, "Android SDK " + VERSION + ". Url: " + sInUrl);
		Log.d(TAG, "Using Hardware Decoding Module");
		// Clearing logcat first means the debug report sent at stop holds only this session's
		// lines.
		if(mDebuggingActive) {
			resetLog();
		}
		
		// The license is checked on every play; a failing check fires an error and returns before
		// any session state is touched.
		mIsLicenseValid = mLicenseManager.checkLicense(mLicense);
		
		if(!mIsLicenseValid ) {
			LogManager.error("AkamaiPlayer", "There was an error while checking the license");
			fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_ERROR);
			return;
		}
		
		mStreamUrl = sInUrl;
    	mIsVideoSizeKnown = false;
    	mCurrentBufferingProgress = 0;
    	mRebuffering = false;
    	mRebuffersCount = 0;
    	mRebufferingTime = 0;
    	mErrors = false;
    	mSeekOffset = 0;
    	mIsSeeking = false;
    	mIsSwitchingBitrate = false;
    	mBytesDownloaded = 0;
    	mPlaybackFinished = false;
    	mLastReportedBandwidth = 0;
    	mLastReportedPosition = -1;
    	mFirstBitrateInPlaylist = -1;
    	
    	mLastHttpErrorCode = 0;
    	mLastErrorCode = ERROR_SUCCESS;
    	
    	// All per-session counters are reset before the loading event, so listeners reading them
    	// at that point see a fresh session.
    	mBandwidthManager.reset();

    	fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_LOADING);    	
    	
    	// Resolving the host needs the network, so it runs on its own thread and does not delay
    	// the start.
    	loadServerParameters();
    	
    	// stop() released the player and unbound the service, so a play after it takes both again.
    	if(mMediaPlayer == null) {
    		initializeMediaPlayer();
    		mContext.bindService(new Intent(mContext, AkamaiHLSService.class), mConnection, Context.BIND_AUTO_CREATE);
    	}
    	// reset returns the player to the Idle state, which setDataSource needs when
    	// MSG_PLAY_IS_STARTED arrives.
    	mMediaPlayer.reset();
    	
    	synchronized(this) {
    		if(mWidth != 0 && mHeight != 0) {
        		mPendingPlay = false;
        		// With the surface already sized, the play task is posted 50 ms later instead of
        		// waiting for surfaceChanged.
        		mPlayHandler.postDelayed(mPlayTask, 50);
        	}
        	else {
        		mPendingPlay = true;
        	}
    	}
	}
	
	private void loadServerParameters() {
		// Any failure is only printed, so mServerIp and mServerPort keep their previous values.
		Thread t = new Thread() {
			public void run() {
				try {
					URL url = new URL(mStreamUrl);
					String host = url.getHost();
					InetAddress address = InetAddress.getByName(host);
					mServerIp = address.getHostAddress();
					mServerPort = url.getPort();
				} catch (UnknownHostException e) {
					e.printStackTrace();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		};
		
		t.start();
	}
	
	@Override
	public void stop() {
		LogManager.log(TAG, "stop");
		
		// The closing flag is set before release, so errors from teardown are absorbed.
		// Unregistering must happen before the unbind, while mService is still
		// usable.
		mClosingPreviousSession = true;
		if(mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
		}
		
		mMediaPlayer = null;
		if(mBound) {
			LogManager.log(TAG, "Sending MSG_UNREGISTER_CLIENT message");
			sendMessageToService(AkamaiHLSService.MSG_UNREGISTER_CLIENT, 0, 0);
			mContext.unbindService(mConnection);
			mBound = false;
		}
		
		if(mDebuggingActive) {
			// The report is posted on its own thread, after the service has been unbound.
			postDebugData();
		}
		
		if (mAnalyticsPlugin != null) 
		{
			// Analytics records this end as an application close, whatever the reason for the
			// stop.
			mAnalyticsPlugin.handlePlayEnd(EndReasonCodes.Application_Close.toString());
		}	
	}

	@Override
	public void pause() {
		LogManager.log(TAG, "Calling pause");
		// A pause is refused while a seek or switch is rebuilding the player. Live streams also
		// send MSG_PLAYER_PAUSED to the service, and resume sends MSG_PLAYER_RESUMED; this is the
		// same pair used when a rebuffer starts and ends.
		if(mMediaPlayer != null && isPlaying() && !mIsSeeking && !mIsSwitchingBitrate) {
			if(isLive())
				sendMessageToService(AkamaiHLSService.MSG_PLAYER_PAUSED, 0, 0);
			
			mMediaPlayer.pause();
			if (mAnalyticsPlugin != null) 
			{
				mAnalyticsPlugin.handlePause();
			}	
		}
		
	}

	@Override
	public void resume() {
		LogManager.log(TAG, "Calling resume");
		if (mMediaPlayer != null && !isPlaying()) {
			if(isLive())
				sendMessageToService(AkamaiHLSService.MSG_PLAYER_RESUMED, 0, 0);
			
			mMediaPlayer.start();
			if (mAnalyticsPlugin != null) 
			{
				mAnalyticsPlugin.handleResume(false);
			}	
		}
	}

	@Override
	public void seek(int iInNewPos, int iInRelPos) {
		LogManager.log(TAG, "seek");
		if(mIsSwitchingBitrate || mMediaPlayer == null) {
			LogManager.log(TAG, "Seek not allowed while switching bitrate or stopped");
		}
		else {
			mClosingPreviousSession = true;
			mPlaybackFinished = false;
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
			initializeMediaPlayer();
			fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_START_REBUFFERING);   
			
			int position = 0;
			// Live positions are sent relative to the live edge: with a DVR length of 3600 and a
			// request for 3000, the service gets -600, while 0 means the live edge itself.
			if(isLive()) {
				if(iInNewPos == 0) {
					position = 0;
				}
				else {
					position = (int)(iInNewPos - getDVRLength());
				}		
			}
			else {
				position = iInNewPos;
			}
			
			// mIsSeeking and the analytics seek start are set only when the request was sent; the
			// analytics position is in milliseconds.
			if(sendMessageToService(AkamaiHLSService.MSG_PLAYER_SEEK, position, 0)) {
				mIsSeeking = true;
				if (mAnalyticsPlugin != null) 
				{
					mAnalyticsPlugin.handleSeekStart(iInNewPos * 1000.0f);
				}
			}  	
		}
	}

	@Override
	public void seekToLive() {
		if(isLive())
			seek(0, 0);
	}

	@Override
	public void switchBitrateUp() throws Exception {
		if(mCurrentBitrate < mAvailableBandwidths.length - 1) {
			int newBitrate = mCurrentBitrate + 1;
			if(getBitrateByIndex(newBitrate) == getBitrateByIndex(mCurrentBitrate)) {
				if(newBitrate < mAvailableBandwidths.length - 1) {
					setBitrateToPlay(newBitrate + 1);
				}
			}
			else {
				setBitrateToPlay(newBitrate);
			}
		}
		else {
			LogManager.log(TAG, "Higher bitrate reached");
		}
	}

	@Override
	public void switchBitrateDown() throws Exception {
		if(mCurrentBitrate > 0) {
			int newBitrate = mCurrentBitrate - 1;
			if(getBitrateByIndex(newBitrate) == getBitrateByIndex(mCurrentBitrate)) {
				if(newBitrate > 0) {
					setBitrateToPlay(newBitrate - 1);
				}
			}
			else {
				setBitrateToPlay(newBitrate);
			}
		}
	}
	
	@Override
	public void setMaxBitrate(int iMaxBitrate) {
		mMaxBitrate = iMaxBitrate;
	}

	@Override
	public void setBitrateToPlay(int bitrateIndex) throws Exception {
		LogManager.log(TAG, "setBitrateToPlay");
		if(bitrateIndex >= 0 && bitrateIndex < mAvailableBandwidths.length) {
			if(!mIsSeeking && !mIsSwitchingBitrate && mMediaPlayer != null) {
				VariantItem variant = mAvailableBandwidths[bitrateIndex];
				if(getCurrentBitrate() != variant.getBitrate() && variant.getBitrate() <= mMaxBitrate) {
					// Both checks throw before any teardown, so a refused variant leaves the
					// current playback running; the second number in the exception is 0 for the
					// video profile and 1 for the resolution.
					if(mBitrateProfileProtectionEnabled && !isBitrateVideoCodecSupported(variant)) {
						LogManager.log(TAG, "Video Profile not supported. Selected bitrate profile: " + variant.getVideoProfile());
						throw new BitrateNotSupportedException("Video Profile not supported. Selected bitrate profile: " + variant.getVideoProfile(), 0, bitrateIndex);
					}
		
					if(mBitrateResolutionProtectionEnabled && !isBitrateResolutionSupported(variant)) {
						LogManager.log(TAG, "Bitrate selected has a resolution bigger than the screen size. Video: " + variant.getWidth() + "x" + variant.getHeight() + " Screen: " + mMaxScreenWidth + "x" + mMaxScreenHeight + ". Density: " + mScreenDensity);
						throw new BitrateNotSupportedException("Bitrate selected has a resolution bigger than the screen size. Video: " + variant.getWidth() + "x" + variant.getHeight() + " Screen: " + mMaxScreenWidth + "x" + mMaxScreenHeight + ". Density: " + mScreenDensity, 1, bitrateIndex);
						
					}
										
					// Same teardown as a seek: release, build a new player, report rebuffering,
					// then ask the service for the new variant in bps.
					mClosingPreviousSession = true;
					mMediaPlayer.stop();
					mMediaPlayer.release();
					mMediaPlayer = null;
					initializeMediaPlayer();
					fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_START_REBUFFERING);   
					
					// The index changes before the request is sent, so getCurrentBitrate and the
					// SWITCH analytics event report the new variant.
					mCurrentBitrate = bitrateIndex;
					LogManager.log(TAG, "setBitrateToPlay. Index: " + bitrateIndex + " Bitrate: " + variant.getBitrate());
					if(sendMessageToService(AkamaiHLSService.MSG_SWITCH_BITRATE, variant.getBitrate(), 0)) {
						mIsSwitchingBitrate = true;
					}
					
					LogManager.log(TAG, "SetBitrateToPlay finished");
				}
				else {
					LogManager.log(TAG, "Bitrate switching not allowed. Current Bitrate: " + getCurrentBitrate() + "," +  " bitrate: " + variant.getBitrate() + ", Max: " + mMaxBitrate);
				}
			}
			else {
				LogManager.log(TAG, "Bitrate switching not allowed at this time");
			}
		}
	}

	@Override
	public void setStartingBitrateIndex(int iIndex) {
		mStartingBitrateIndex = iIndex;
	}

	@Override
	public int getBitratesCount() {
		return mAvailableBandwidths != null ? mAvailableBandwidths.length : 0;
	}

	@Override
	public int getBitrateByIndex(int index) {
		return mAvailableBandwidths != null ? mAvailableBandwidths[index].getBitrate() : 0;
	}

	@Override
	public int getIndexByBitrate(int bitrate) {
		int res = 0;
		if(mAvailableBandwidths != null) {
			for(int i = 0; i < mAvailableBandwidths.length; i++) {
				if(bitrate >= mAvailableBandwidths[i].getBitrate()) {
					res = i;
				}
			}
		}
		
		return res;
	}

	@Override
	public boolean isPlaying() {
		return mMediaPlayer != null && mMediaPlayer.isPlaying();
	}

	@Override
	public boolean isPaused() {
		// Paused means not playing and not in any of the three transitional states, so a rebuffer,
		// seek or switch does not count as paused.
		return !mRebuffering && !mIsSeeking && !mIsSwitchingBitrate && !isPlaying(); 
	}

	@Override
	public boolean isError() {
		return mErrors;
	}

	@Override
	public boolean isFinished() {
		// With no player the session counts as finished; otherwise either the service's end
		// message or a position equal to the player's duration.
		return mMediaPlayer == null || mPlaybackFinished || mMediaPlayer.getCurrentPosition() == mMediaPlayer.getDuration();
	}

	@Override
	public boolean isSeeking() {
		return mIsSeeking;
	}

	@Override
	public boolean isAudioOnly() {
		return false;
	}

	@Override
	public boolean isFullScreen() {
		// Every mode except FULLSCREEN_MODE_NONE counts as full screen, including the letterboxed
		// FULLSCREEN_MODE_KEEP_ASPECT_RATIO.
		return mFullscreenMode != FULLSCREEN_MODE_NONE;
	}

	@Override
	public boolean isLive() {
		return mIsLiveStream;
	}

	@Override
	public int getTimePosition() {
		int timePosition = -1; 
		if(mMediaPlayer != null) {
			if(mPlaybackFinished) {
				timePosition = getDuration(); 
			}
			else {
				if(mInitialTime < 0) {
					// startVideoPlayback sets mInitialTime back to -1, so the first read after
					// each start captures the new player's starting point.
					mInitialTime = mMediaPlayer.getCurrentPosition() / 1000;
					LogManager.log(TAG, "Initial Time: " + mInitialTime);
				}
				
				try {
					timePosition = (mMediaPlayer.getCurrentPosition() / 1000) + mSeekOffset - mInitialTime;
				}
				catch(Exception e) {
					LogManager.error(TAG, "Error trying to get current position");
					e.printStackTrace();
					timePosition = mLastReportedPosition;
				}
			}
		}
				     
		return timePosition;
	}

	@Override
	public Date getTimePositionAsDate() {
		return mPositionAsDate;
	}

	@Override
	public int getPositionInDVR() {
		return mPositionInDVR;
	}
	
	/**
	 * The answer arrives asynchronously as MSG_GET_POSITION_RESULT, which updates mPositionInDVR
	 * and mPositionAsDate.
	 */
	public void requestPositionFromService() {
		sendMessageToService(AkamaiHLSService.MSG_GET_POSITION_REQUEST, 0, 0);
	}

	@Override
	public long getDVRLength() {
		return mDVRLength;
	}
	
	@Override
	public void setAdjustTimestamps(boolean adjust) {
	}
	
	@Override
	public void setDisableDynamicAudioFeature(boolean disable) {
	}
	
	@Override
	public void setDropWrongTimestampPacketsMode(int mode) {
	}
	
	@Override
	public void onResume() {
	}
	
	@Override
	public void onPause() {
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public String getStreamsInfo() {
		String res = "";
		if(mAvailableBandwidths != null) {
			for(int i = 0; i < mAvailableBandwidths.length; i++) {
				res += "Bandwidth: " + mAvailableBandwidths[i] + " Kbps; ";
			}
		}
		
		return res;
	}

	@Override
	public int getVideoWidth() {
		return mVideoWidth;
	}

	@Override
	public int getVideoHeight() {
		return mVideoHeight;
	}

	@Override
	public int getDuration() {
		return mDuration;
	}

	@Override
	public long getCurrentBitrate() {
		return mAvailableBandwidths != null && mCurrentBitrate < mAvailableBandwidths.length ? mAvailableBandwidths[mCurrentBitrate].getBitrate() : 0;
	}
	
	@Override
	public void setFullScreenMode(int mode) {
		Log.i(TAG, "Calling setFullScreen: " + mode);
		mFullscreenMode = mode;
		if(mode == FULLSCREEN_MODE_NONE) {
			ViewGroup.LayoutParams layout = this.getLayoutParams();
            layout.width = mVideoWidth;
            layout.height = mVideoHeight;
            this.setLayoutParams(layout);
		}
		else {
			ViewGroup.LayoutParams layout = this.getLayoutParams();
            layout.width = ViewGroup.LayoutParams.FILL_PARENT;
            layout.height = ViewGroup.LayoutParams.FILL_PARENT;
            this.setLayoutParams(layout);
		}
		
		fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_FULLSCREEN_MODE_CHANGE);
	}
	
	@Override
	public void setFullScreen(boolean fullscreen) {
		// true maps to FULLSCREEN_MODE_TOTAL, which onMeasure stretches to the full area given by
		// the parent.
		if(fullscreen) {
			setFullScreenMode(FULLSCREEN_MODE_TOTAL);
		}
		else {
			setFullScreenMode(FULLSCREEN_MODE_NONE);
		}
	}

	@Override
	public int getFullScreenMode() {
		return mFullscreenMode;
	}

	@Override
	public int getBufferingPercentage() {
		return mCurrentBufferingProgress;
	}

	@Override
	public void setRebufferingMode(int iInMode) {
		LogManager.error(TAG, "setRebufferingMode not implemented");
	}

	@Override
	public void setRebufferingSize(int iInRebufferSize) {
		LogManager.error(TAG, "setRebufferingSize not implemented");
		
	}

	@Override
	public void setEventsListener(IPlayerEventsListener player) {
		// There is no way to remove a listener, so every one added keeps receiving events for the
		// life of the view.
		mListeners.add(player);
	}
	
	/**
	 * Only mPlayTask calls this, and only once mBound is set, so mService is non-null here. The
	 * URL travels in a Bundle, and the net session mode is sent right after the load request.
	 */
	private void playInternal(int iWidth, int iHeight, String sInUrl) {
		LogManager.log(TAG, "playInternal");
		Message msg = Message.obtain(null, AkamaiHLSService.MSG_LOAD_MAIN_PLAYLIST);
		Bundle b = new Bundle();
		b.putString(AkamaiHLSService.HSL_SERVER_URL_KEY, sInUrl);
		msg.setData(b);
		msg.replyTo = mMessenger;
		try {
			LogManager.log(TAG, "Sending MSG_LOAD_MAIN_PLAYLIST message");
			mService.send(msg);
		} catch (RemoteException e) {
			LogManager.error(TAG, "Failed to send MSG_LOAD_MAIN_PLAYLIST message to the remote server.");
		}
		
		sendNetSessionModeMessage();
	}
	
	/**
	 * Events fire in this order: END_REBUFFERING, START_PLAYING only for a fresh start,
	 * SEEKING_SUCCEDEED with the seek offset after a seek, and SWITCH after a switch. The flags are
	 * cleared after their events, so the analytics handlers still see them.
	 */
	private void startVideoPlayback() { 
	    Log.v(TAG, "startVideoPlayback"); 
	    // The surface buffer is set to the video size again before start, because the rebuilt
	    // player may report a different size.
	    mVideoSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight); 
	    mLastProcessedBuffers = 0;
	    // Resetting these makes positions and rebuffer tracking start fresh for the new player.
	    mInitialTime = -1;
	    mMediaPlayer.start();
	    fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_END_REBUFFERING);
	    if(!mIsSeeking && !mIsSwitchingBitrate) {
	    	fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_START_PLAYING);   
	    }
	    
	    if(mIsSeeking) {
	    	fireExtendedEvent(IPlayerEventsListener.PLAYER_EXTENDED_EVENT_SEEKING_SUCCEDEED, mSeekOffset, 0);
	    	mIsSeeking = false;
	    }
	    
	    if(mIsSwitchingBitrate) {
	    	fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_SWITCH);
	    	mIsSwitchingBitrate = false;
	    }
	    
	    // Starts the half-second progress loop for this start.
	    Message msg = mPlayHandler.obtainMessage(MSG_PROGRESS);
    	mPlayHandler.sendMessage(msg);
	} 
	
	/**
	 * Applies the video size to the surface only when both sides are known; a zero side leaves the
	 * surface as it was.
	 */
	private void calculateVideoSize() {
		if (mVideoWidth != 0 && mVideoHeight != 0) {
	        mVideoSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight); 
		}
	}
	
	@Override
	public int getBitratesSwitchesUp() {
		return 0;
	}

	@Override
	public int getBitratesSwitchesDown() {
		return 0;
	}

	@Override
	public int getRebuffers() {
		return mRebuffersCount;
	}

	@Override
	public double getRebufferingTime() {
		return mRebufferingTime;
	}

	@Override
	public long getFPS() {
		return 0;
	}

	@Override
	public long getAvgFPS() {
		return 0;
	}

	@Override
	public double getEncodedFPS() {
		return 0;
	}

	@Override
	public String getProtocol() {
		return "HLS";
	}

	@Override
	public String getServerIp() {
		return mServerIp;
	}

	@Override
	public int getServerPort() {
		return mServerPort;
	}

	@Override
	public int getLastHttpErrorCode() {
		return mLastHttpErrorCode;
	}

	@Override
	public int getLastMeasuredBandwidth() {
		return mLastReportedBandwidth;
	}

	@Override
	public void setDropFrames(boolean value) {
		LogManager.error(TAG, "SetDropFrames not implemented");
	}

	@Override
	public void setVideoQuality(int iInQuality) {
		LogManager.error(TAG, "setVideoQuality not available in hardware decoding mode"); 
	}

	@Override
	public void setAvoidAudioOnlyStreams(boolean bInValue) {
		LogManager.error(TAG, "setAvoidAudioOnlyStreams not available in hardware decoding mode");
	}

	@Override
	public void setUseBufferingWhenStarting(boolean value) {
		LogManager.error(TAG, "setUseBufferingWhenStarting not available in hardware decoding mode");
	}

	@Override
	public void setHLSStartingAlgorithm(int mode) {
		mInitialBitrateSelection = mode;
	}

	@Override
	public void setNetSessionMode(int mode) {
		mNetSessionMode = mode;
		if(isPlaying())
			sendNetSessionModeMessage();
	}

	@Override
	public void setLogEnabled(boolean value) {
		LogManager.setLogEnabled(value);
		
	}

	@Override
	public void setUseMultiThread(boolean value) {
		LogManager.error(TAG, "setUseMultiThread not available in hardware decoding mode");
	}

	@Override
	public void setManualSwitching(boolean bInValue) {
		LogManager.error(TAG, "setManualSwitching not available in hardware decoding mode");
	}
	
	@Override
	public void setAvoidIncompatibleVideoProfiles(boolean bInValue) {
		mBitrateProfileProtectionEnabled = bInValue; 
	}

	@Override
	public void setAvoidIncompatibleVideoResolutions(boolean bInValue) {
		mBitrateResolutionProtectionEnabled = bInValue;
	}

	@Override
	public long getBytesLoaded()
	{
		return mBytesDownloaded;
	}

	@Override
	public String about() {
		return "This software uses source code of FFmpeg licensed under the LGPLv3 and its source code can be downloaded from the following url: ";
	}
	
	/**
	 * Clears the logcat buffer so a later getLogLines dump starts from this point.
	 */
	private void resetLog() {
	    try {
	    	Runtime.getRuntime().exec(new String[]{"logcat", "-c"});
	    } catch (IOException e) { /*Nothing else we can do here */ }		
	}
	
	/**
	 * Builds a device and session report, logs it, and POSTs it with a logcat dump as a multipart
	 * body, on its own thread so the network work stays off the caller's thread.
	 */
	private void postDebugData() {
		Thread t = new Thread() {
			public void run() {   			
				String sDeviceId = Utils.getDeviceId(mContext);
				String sInfo = String.format("Id: %s\r\nDevice: %s\r\nModel: %s\r\nAndroid Os: %s\r\nCpu Abi: %s\r\nScreen: %dx%d\r\nAvg FPS: %d\r\nUrl: %s\r\nStreams:\r\n%s\r\nError: %d", 
												sDeviceId,
												android.os.Build.DEVICE,
												android.os.Build.MODEL,
												Build.VERSION.RELEASE,
												Build.CPU_ABI,
												getWidth(),
												getHeight(),
												getAvgFPS(),
												mStreamUrl,
												getStreamsInfo(),
												getLastHttpErrorCode());
		
				//Send log to cat
				LogManager.log("Android Player Report", sInfo);

				HttpURLConnection connection = null;
				DataOutputStream outputStream = null;
								
				String lineEnd = "\r\n";
				String twoHyphens = "--";
				String boundary =  "*****";

				try
				{
					// ------------------ CLIENT REQUEST
					
					String sUrl = mDebugUrl.replace("%DEVICE", sDeviceId);
					// The placeholders become the device id, the time in epoch milliseconds and
					// the last HTTP error code.
					sUrl = sUrl.replace("%TIME", String.valueOf(System.currentTimeMillis()));
					sUrl = sUrl.replace("%ERRORCODE", String.valueOf(getLastHttpErrorCode()));
					
					// Open a HTTP/HTTPS connection to the URL
					URL url = new URL(sUrl);
										
					// Use a post method.
					connection = (HttpURLConnection) url.openConnection();
					connection.setDoInput(true);
					connection.setDoOutput(true);
					connection.setUseCaches(false);
					connection.setRequestMethod("POST");
					connection.setRequestProperty("Connection", "Keep-Alive");
					connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

					// The body is one part: the opening boundary line, a blank line, the report,
					// the log text and the closing boundary with its trailing two hyphens.
					outputStream = new DataOutputStream(connection.getOutputStream());
					
					outputStream.writeBytes(twoHyphens + boundary + lineEnd);
					outputStream.writeBytes(lineEnd);
					
					// ------------------ Add the info to the POST Buffer 
					outputStream.writeBytes(sInfo);
					outputStream.writeBytes(lineEnd);
					outputStream.writeBytes("\n\n\n");
					outputStream.writeBytes("********* LOG **********" + "\n");
					
					// Read the logcat and send it to the Server
					outputStream.writeBytes(getLogLines());
					outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
		
					// Responses from the server (code and message)
					outputStream.flush();
					// Reading the response message sends the request and waits for the server's
					// reply before the stream is closed.
					LogManager.log("Android Player Report", connection.getResponseMessage());
					LogManager.log("Android Player Report", connection.getResponseCode() + "");
					outputStream.close();
					outputStream = null;
				}
				catch (MalformedURLException ex)
				{
					ex.printStackTrace();
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
		};
		
		t.start();
	}

	/**
	 * The -d flag makes logcat dump its buffer and exit, so the read loop ends at end of stream;
	 * the filter keeps AndroidRuntime errors and every level of one player tag, and silences every
	 * other tag.
	 */
	private String getLogLines() {
	    Process logcatProc = null;
	    BufferedReader reader = null;
	    StringBuilder log = new StringBuilder();
	    try {
	        logcatProc = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "AndroidRuntime:E AkamaiPlayer:V *:S"});

	        reader = new BufferedReader(new InputStreamReader(logcatProc.getInputStream()));
		   	String separator = System.getProperty("line.separator");

		   	boolean finished = false;
			// Lines are joined with the platform line separator; an IOException ends the read and
			// returns what was gathered so far.
			while(!finished) {
				String line = reader.readLine();
				
				if(line == null) {
					finished = true;
				}
				else
				{ 
					log.append(line); 
					log.append(separator);
				} 
			}
	    } catch (IOException e) {
	    	//Nothing else we can do here 
	    }
	    finally {
	    	if(reader != null)
	    		try { reader.close(); } catch (IOException e) {} 
	    }
	    
	    return log.toString(); 
	}

	@Override
	public void setDebugUrl(String value) {
		mDebugUrl = value;
	}

	@Override
	public void setDebugingActive(Boolean value) {
		mDebuggingActive = value;
	}

	@Override
	public void setLicense(String license) {
		if(license != null) {
			mLicense = license;
			mIsLicenseValid = mLicenseManager.checkLicense(license);
		}
	}

	@Override
	public String getLicensePackageName()
	{
		return mLicenseManager.getLicensePackageName();
	}

	@Override
	public Date getLicenseExpirationDate()
	{
		return mLicenseManager.getLicenseExpirationDate();
	}

	@Override
	public boolean isLicenseExpired() {
		// True for any license that failed the check, not only for one past its date.
		return !mIsLicenseValid;
	}

	@Override
	public String getVersionDescription() {
		return "Java Lib Version: " + VERSION;
	}

	@Override
	protected void onDetachedFromWindow() {
		LogManager.log(TAG, "View Detached");
		mQuit = true;
		stop();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) { 
 		return false;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		LogManager.log(TAG, "Surface Change!");
		if(mWidth != width || mHeight != height) {
			mWidth = width;
			mHeight = height;
			// The size change event fires only when the size actually changes.
			fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_SIZE_CHANGE);
		}
		
        synchronized(this) {
        	if(mPendingPlay) {
        		mPendingPlay = false;
        		mPlayHandler.postDelayed(mPlayTask, 200);
        	}
        	else {
        		LogManager.log("OnSurfaceChanged", "Updating surface");
        	}
        }
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		LogManager.log(TAG, "onVideoSizeChanged called: " + "width(" + width +"), height(" + height +")");				
        // A zero width or height is ignored, so the previous video size stays in force.
        if (width == 0 || height == 0) {        
        	LogManager.error(TAG, "invalid video width(" + width + ") or height(" + height + ")");
            return;
        }
        
		Log.i(TAG, "Video Widht: " + width + " Video Height: " + height);
    	mIsVideoSizeKnown = true;
        mVideoWidth = width;
        mVideoHeight = height;
    	calculateVideoSize();
        // Applying the current mode again resizes the layout, which FULLSCREEN_MODE_NONE needs to
        // follow the new video size.
        setFullScreenMode(mFullscreenMode);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		LogManager.log(TAG, "onPrepared called");
        // Reads the size from the player itself, since onVideoSizeChanged may not have run yet;
        // playback starts at once without waiting for a known size.
        mVideoWidth = mMediaPlayer.getVideoWidth();
        mVideoHeight = mMediaPlayer.getVideoHeight();
        if (mVideoWidth != 0 && mVideoHeight != 0) {
            mVideoSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight); 
        }
        LogManager.log(TAG, "Starting video from onPrepared - " + mIsVideoSizeKnown);
        startVideoPlayback();
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		boolean res = false;
	    String sInfo = ""; 
	    if(mClosingPreviousSession) {
	    	LogManager.error(TAG, "Error while closing the previous session");
	    	res = true;
	    }
	    else {
	    	
	        // An error on a player that is not playing counts as a session that is already over
	        // and is absorbed without an event.
	        if(mMediaPlayer != null && mMediaPlayer.isPlaying()) {
	        	res = false;
		        switch (what) { 
		        case MediaPlayer.MEDIA_ERROR_SERVER_DIED: 
		            sInfo = "Server died"; 
		            break; 
		        case MediaPlayer.MEDIA_ERROR_UNKNOWN: 
		            sInfo = "Unknown media error"; 
		            break; 
		     	case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
		     		sInfo = "Media not valid for progressive playback";
		     		break;
		        default: 
		            sInfo = "Unknown"; 
		        } 
		        
		        fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_ERROR);
		        LogManager.error(TAG, "Error while playing. Error code: " + sInfo);
	        }
	        else {
	        	LogManager.error(TAG, "Error - Session already stopped");
	        	res = true;
	        }
	    }
           
	    return res; 
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		boolean res = false;
		
	    String sInfo = ""; 
	    // MEDIA_INFO_UNKNOWN returns at once and is not logged; every other code is logged with
	    // its name and returns false.
	    switch (what) { 
	    case MediaPlayer.MEDIA_INFO_UNKNOWN: 
	    	return true;
	    case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
	    	sInfo = "Video track lagging";
	    	break;
	    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
	    	LogManager.log(TAG, "Rebuffering start event received");
	    	sInfo = "Start Buffering";
	    	break;
	    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
	    	sInfo = "End Buffering";
	    	// Only the end of buffering is reported here. Rebuffer starts are detected from the
	    	// service's buffer counts in MSG_QUEUED_SEGMENTS.
	    	fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_END_REBUFFERING);
	    	break;
	    case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
	    	sInfo = "Bad interleaving";
	    	break;
	    case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
	    	sInfo = "Media not seekable";
	    	break;
	    case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
	    	sInfo = "Metadata update";
	    	break;
        default: 
            sInfo = "Unknown"; 
	    }
	    
	    LogManager.error(TAG, "Media Info: " + sInfo + " Code: " + what);
		
		return res;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		mCurrentBufferingProgress = percent;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if(isLive()) {
			LogManager.error(TAG, "OnCompletion received for a live stream!");
			if(!mClosingPreviousSession && mMediaPlayer != null) {
				LogManager.log(TAG, "Trying to recover...");
				recoverPlayback();
			}
		}
		else {
			// The teardown flag is cleared here for VOD, so later errors are reported again.
			mClosingPreviousSession = false;
			if(mMediaPlayer != null && mPlaybackFinished) {
				LogManager.log(TAG, "OnCompletion");
				fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_FINISHED);
			}
			else {
				LogManager.log(TAG, "OnCompleting called but ignored");
			}
		}
	}
	
	/**
	 * Choosing the start index works in this order. An explicit starting index is used if it is in
	 * range. Otherwise, HLS_STARTING_ALGORITHM_APPLE takes the playlist's first variant if one is
	 * known. Otherwise the loop keeps the last variant below both 300000 bps and mMaxBitrate. For
	 * example, with [150k, 250k, 450k] and a 2M max, it picks index 1. If even index 0 is too high,
	 * 0 is kept.
	 */
	private int calculateStartingBitrate() {
		int iBitrateIndex = 0;
		if(mStartingBitrateIndex >= 0 && mStartingBitrateIndex < mAvailableBandwidths.length) {
			iBitrateIndex = mStartingBitrateIndex;
		}
		else {
			if(mInitialBitrateSelection == HLS_STARTING_ALGORITHM_APPLE && mFirstBitrateInPlaylist != -1)  {
				// The first bitrate of the playlist is used as is
				iBitrateIndex = mFirstBitrateInPlaylist;
				return iBitrateIndex;
			}
			else
			{
				VariantItem variant;
				for(int i = 0; i < mAvailableBandwidths.length; i++) {
					variant = mAvailableBandwidths[i];
					// The scan stops at the first variant that is too high, so it finds the last
					// one below both limits only when the array is in ascending bitrate order.
					if(variant.getBitrate() < AKAMAI_STARTING_ALGORITHM_BITRATE && variant.getBitrate() < mMaxBitrate) {
						iBitrateIndex = i;
					}
					else {
						break;
					}
				}
			}
		}
		
		// At this point we have a bitrate index to start
		// Now, lets check if the bitrate profile selected is supported
		if(mBitrateProfileProtectionEnabled || mBitrateResolutionProtectionEnabled) {
			// Walks down from the chosen index to the first variant that passes the enabled
			// checks; if none passes, the loop ends and the original choice is returned.
			for(int i = iBitrateIndex; i >=0; i--) {
				VariantItem variant = mAvailableBandwidths[i];

				if(mBitrateProfileProtectionEnabled && !isBitrateVideoCodecSupported(variant)) {
					LogManager.log(TAG, "Video Profile of the starting bitrate (bitrate: " + variant.getBitrate() + ") not supported. Selected bitrate profile: " + variant.getVideoProfile());
					continue;
				}
	
				if(mBitrateResolutionProtectionEnabled && !isBitrateResolutionSupported(variant)) {
					LogManager.log(TAG, "Bitrate of the starting bitrate (bitrate: " + variant.getBitrate() + ") has a resolution bigger than the screen size. Video: " + variant.getWidth() + "x" + variant.getHeight() + " Screen: " + mMaxScreenWidth + "x" + mMaxScreenHeight + ". Density: " + mScreenDensity);
					continue;
				}
	
				// If we get here, that means that the bitrate is compatible
				return i;
			}
		}
		
		return iBitrateIndex;
	}
	
	/**
	 * Returns the last index below the measured bandwidth, stopping at the first one that is not:
	 * with [300k, 600k, 1M], 800k gives 1, and 200k or an empty array gives 0.
	 */
	private int calculateBestBitrate(int clientBandwidth) {
		int iBitrateIndex = 0;
		for(int i = 0; i < mAvailableBandwidths.length; i++) {
			if(mAvailableBandwidths[i].getBitrate() < clientBandwidth) {
				iBitrateIndex = i;
			}
			else {
				break;
			}
		}
		return iBitrateIndex;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		// getDefaultSize takes the video size as a suggestion: AT_MOST and EXACTLY give the
		// parent's size and UNSPECIFIED gives the video's. FULLSCREEN_MODE_TOTAL keeps these
		// values and so stretches the video.
		int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
	    int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
	    if(mFullscreenMode == FULLSCREEN_MODE_KEEP_ASPECT_RATIO) {
		    if (mVideoWidth > 0 && mVideoHeight > 0) {
			    // FULLSCREEN_MODE_KEEP_ASPECT_RATIO shrinks one side to keep the video's aspect
			    // ratio. A 1280x720 video in 1080x1920 gives a height of 720*1080/1280 = 607.
			    if ( mVideoWidth * height  > mVideoHeight * width ) {
			        height = mVideoHeight * width / mVideoWidth;
			    } else if ( mVideoWidth * height  < mVideoHeight * width ) {
			        // A 1280x720 video in a 1920x1000 area gives 1280*1000 = 1,280,000 < 720*1920
			        // = 1,382,400, so the width becomes 1280*1000/720 = 1777.
			        width = mVideoWidth * height / mVideoHeight;
			    }
			    
			}
	    }
	    else if(mFullscreenMode == FULLSCREEN_MODE_NONE) {
	    	// FULLSCREEN_MODE_NONE ignores the parent's constraints and measures to the exact
	    	// video size.
	    	width = mVideoWidth;
	    	height = mVideoHeight;
	    }
	   
	    Log.i(TAG, "Setting size: " + width + "x" + height);
	    setMeasuredDimension(width, height);
	}
	
	/**
	 * Sends the event to the analytics plugin first, for the types it tracks, and then to every
	 * listener in order on the calling thread. A start reports delivery type L for live or O for
	 * VOD along with the fullscreen state.
	 */
	private void fireEvent(int iEventType) {
		if(mAnalyticsPlugin != null)
		{
			switch(iEventType) { 
				case IPlayerEventsListener.PLAYER_EVENT_TYPE_START_PLAYING: 
					if (!mIsSeeking && !mIsSwitchingBitrate) 
					{
						mAnalyticsPlugin.setData("deliveryType", (isLive() ? "L" : "O"));
						mAnalyticsPlugin.handlePlay();
					}
					mAnalyticsPlugin.handleFullScreen(isFullScreen());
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
	    			mAnalyticsPlugin.handleSwitchedTo((int)getCurrentBitrate());
	    			break; 
	    			
	    		case IPlayerEventsListener.PLAYER_EVENT_TYPE_FULLSCREEN_MODE_CHANGE: 
	    			mAnalyticsPlugin.handleFullScreen(isFullScreen());
	    			break; 
	        		
			}
		}	    	
		
		for(int i = 0; i < mListeners.size(); i++) {
			mListeners.get(i).onPlayerEvent(iEventType);
		}
	}
	
	private void fireExtendedEvent(int iEventType, int arg1, int arg2) {
		// The analytics seek end takes milliseconds, so the offset in seconds is multiplied by
		// 1000.
		if (iEventType == IPlayerEventsListener.PLAYER_EXTENDED_EVENT_SEEKING_SUCCEDEED && mAnalyticsPlugin != null) 
		{
			mAnalyticsPlugin.handleSeekEnd(arg1 * 1000.0f);
		}
		
		for(int i = 0; i < mListeners.size(); i++) 
		{
			mListeners.get(i).onPlayerExtendedEvent(iEventType, arg1, arg2);
		}
	}
	
	/**
	 * mService is null before binding completes and after stop, and sendMessageToService would
	 * throw then, so the mode is sent only while connected.
	 */
	private void sendNetSessionModeMessage() {
		if(mService != null) {
			sendMessageToService(AkamaiHLSService.MSG_NETSESSION_MODE, mNetSessionMode, 0);
		}
	}
	
	/**
	 * Returns false only when the remote call fails. mService must be non-null, because a null
	 * reference throws instead of returning false.
	 */
	private boolean sendMessageToService(int msgType, int arg1, int arg2) {
		boolean bRes = true;
		Message msgOwn = Message.obtain(null, msgType);
		msgOwn.arg1 = arg1; 
		msgOwn.arg2 = arg2;
		msgOwn.replyTo = mMessenger;

		try {
			mService.send(msgOwn);
		} catch (RemoteException e) {
			e.printStackTrace();
			bRes = false;
		}
		
		return bRes;
	}
	
	private String getMediaServerPath() {
		return RTSP_PATH;
	}	
		
	/**
	 * Handles the service's replies on the thread that built the view; each case updates session
	 * state and may drive the next step of starting, seeking or stopping.
	 */
	class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case AkamaiHLSService.MSG_MAIN_PLAYLIST_IS_LOADED:
            	LogManager.log(TAG, "Playlist received");
            	
            	if(msg.arg1 == AkamaiHLSService.NO_ERROR) {
            		int iFirstBitrate = -1;
            		// The variants arrive as a parcelable array under the key Bandwidths.
            		mAvailableBandwidths = (VariantItem[])msg.getData().getParcelableArray("Bandwidths");
	            	// The first variant's bitrate is kept before sorting so its new place can be
	            	// found: if sorting gives [200k, 800k, 1.5M] from a playlist that began with
	            	// 800k, mFirstBitrateInPlaylist becomes 1. With equal bitrates the first match
	            	// wins.
	            	if(mAvailableBandwidths.length > 0) { 
	                	iFirstBitrate = mAvailableBandwidths[0].getBitrate();
	            	}
	            	
	        		Arrays.sort(mAvailableBandwidths);
	        		for(int i = 0; i < mAvailableBandwidths.length; i++) {
	        			if(iFirstBitrate == mAvailableBandwidths[i].getBitrate()) {
	        				mFirstBitrateInPlaylist = i;
	        				break;
	        			}
	        		}
	        		
	        		LogManager.log(TAG, "Number of bitrates: " + mAvailableBandwidths.length);
	                mCurrentBitrate = calculateStartingBitrate();
	            	LogManager.log(TAG, "Playing bitrate: " + String.valueOf(mAvailableBandwidths[mCurrentBitrate]));
	            	// The service is asked to start at the chosen variant's rate in bps.
	            	sendMessageToService(AkamaiHLSService.MSG_START_PLAY, mAvailableBandwidths[mCurrentBitrate].getBitrate(), 0);
            	}
            	else
            	{
            		mLastHttpErrorCode = msg.arg2;
            		mLastErrorCode = getErrorCode(mLastHttpErrorCode);
            		fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_ERROR);
            		
            	}
            	
            	break;
            case AkamaiHLSService.MSG_PLAY_IS_STARTED:
            	LogManager.log(TAG, "Media service ready. Result: " + msg.arg1);
        		// Any result other than the error code counts as success, and arg1 then tells live
        		// from VOD.
        		if (msg.arg1 != AkamaiHLSService.STREAM_RESULT_IS_ERROR) {
        			LogManager.log(TAG, "Service is started successfully. Calling play method");
        			mLastErrorCode = ERROR_SUCCESS;
        			if(msg.arg1 == AkamaiHLSService.STREAM_RESULT_IS_LIVE_STREAM) {
        				mIsLiveStream = true;
        				mDuration = 0;
        				mDVRLength = msg.arg2;
        			}
        			else {
        				mIsLiveStream = false;
        				mDuration = msg.arg2;
        				mDVRLength = 0;
        			}
        			
        			try {
        		        LogManager.log(TAG, "Starting playback");
        		        // Errors after this line belong to the new session, so the teardown flag
        		        // is cleared just before the data source is set.
        		        mClosingPreviousSession = false;
        		        mMediaPlayer.setDataSource(getMediaServerPath());
        		        mMediaPlayer.setDisplay(mVideoSurfaceHolder);
        		        mMediaPlayer.setScreenOnWhilePlaying(true);
        		        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						// prepare() blocks this thread until the local source is ready, and a
						// failure lands in ERROR_RESOURCES_ISSUE.
						mMediaPlayer.prepare();
        			} catch (Exception e) {
        				LogManager.error(TAG, "error: " + e.getMessage());
        				mLastErrorCode = ERROR_RESOURCES_ISSUE;
        				fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_ERROR);
        			}   			 
        			
        		} 
        		else {
        			mLastHttpErrorCode = msg.arg2;
        			// An HTTP code of 0, 200 or 206 says nothing about the failure, so the generic
        			// ERROR_FORMAT_UNKNOWN is used instead of mapping the code.
        			if(mLastHttpErrorCode != 0 && mLastHttpErrorCode != 200 && mLastHttpErrorCode != 206) {
        				mLastErrorCode = getErrorCode(mLastHttpErrorCode);
        			}
        			else {
        				mLastErrorCode = ERROR_FORMAT_UNKNOWN;
        			}
        			
        			fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_ERROR);
        			LogManager.error(TAG, "Failed to launch service");
        		}
            	
            	break;
            case AkamaiHLSService.MSG_QUEUED_SEGMENTS:
            	// While a seek or switch is rebuilding the player, segment counts say nothing
            	// about it and are dropped.
            	if(!mIsSeeking && !mIsSwitchingBitrate) {
            		int buffersInMemory = msg.arg1;
                    int buffersProcessed = msg.arg2;
                    int buffersToDownload = msg.getData().getInt(AkamaiHLSService.BUFFERS_TO_DOWNLOAD_POSITION_KEY);
                    LogManager.log(TAG, "NotifyNumberOfPendingBuffers. In Memory: " + buffersInMemory + ". Processed: " + buffersProcessed + " (" + (buffersProcessed - mLastProcessedBuffers) + "). Total to download: " + buffersToDownload);
                                    
                    // No buffers in memory. Start rebuffering situation
                	if(!mRebuffering && isPlaying() && buffersInMemory == 0 && ((!isLive() && buffersToDownload > 0) || isLive())) {
                		// A rebuffer starts only when no segments are in memory while playing and,
                		// for VOD, more remain to download, so draining the last segments of a VOD
                		// stream does not count.
                		mLastRebufferEvent = new Date();
                		mRebuffering = true;
                		mLastProcessedBuffers = buffersProcessed;
                		mRebuffersCount++;
                    	mMediaPlayer.pause();
                    	fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_START_REBUFFERING);
	                	LogManager.log(TAG, "Rebuffering starts. Buffers in Memory: " + buffersInMemory + ". Processed: " + buffersProcessed + ". Total to download: " + buffersToDownload);
	                	
	        			sendMessageToService(AkamaiHLSService.MSG_PLAYER_PAUSED, 0, 0);
                    }
                	else if(mRebuffering) {
                		// Check if buffer has returned to a healthy level... if so stop rebuffering an play.
                		if(buffersProcessed - mLastProcessedBuffers > 3) {
                			// More than three segments processed since the rebuffer began ends it:
                			// if it began at 40, a report of 44 resumes and 43 does not.
                			LogManager.log(TAG, "Finishing rebuffering situation");
                			sendMessageToService(AkamaiHLSService.MSG_PLAYER_RESUMED, 0, 0);
                			
                			Date stopEvent = new Date();
    	            		mRebufferingTime += (stopEvent.getTime() - mLastRebufferEvent.getTime()) / 1000;
                			mRebuffering = false;
                			mMediaPlayer.start();
                			fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_END_REBUFFERING);
                		}
                		
                	}
            	}
            	break;
            case AkamaiHLSService.MSG_SWITCH_BITRATE_SUCCEEDED:
            	LogManager.log(TAG, "Bitrate changed successfully. New bitrate: " + msg.arg1 / 1000 + " kbps. Time Offset: " + msg.arg2);
            	// arg1 holds the new bitrate in bps and arg2 the time offset; a negative offset
            	// keeps the current mSeekOffset.
            	if(msg.arg2 >= 0)
            		mSeekOffset = msg.arg2;
            	break;
            case AkamaiHLSService.MSG_BANDWIDTH_INFO:
            	// The smoothed estimate, not the single measurement in arg1, is what listeners get
            	// together with the index calculateBestBitrate recommends for it.
            	mBandwidthManager.addMeasurement(msg.arg1);
            	mLastReportedBandwidth = mBandwidthManager.getEstimatedBandwidth();
            	int recommendedBitrateIndex = calculateBestBitrate(mLastReportedBandwidth);
            	LogManager.log(TAG, "Client Bandwidth: " + mLastReportedBandwidth + " bps. Recommended Index: " + recommendedBitrateIndex);
            	LogManager.log(TAG, "Instant Bandwidth measure: " + msg.arg1);
            	mBytesDownloaded = msg.getData().getLong(AkamaiHLSService.BYTES_LEN_POSITION_KEY);
            	
            	// Fire bandwidth estimated event
            	fireExtendedEvent(IPlayerEventsListener.PLAYER_EXTENDED_EVENT_BANDWIDTH_MEASURE, mLastReportedBandwidth, recommendedBitrateIndex);
            	break;
            case AkamaiHLSService.MSG_SEEK_SUCCEEDED:
        		LogManager.log(TAG, "Seeking Result: " + msg.arg1);
        		// Only VOD takes the new offset from the result, and -1 means no offset was given.
        		// Live keeps its offset, because its positions arrive through
        		// MSG_GET_POSITION_RESULT.
        		if(!isLive() && msg.arg1 != -1)
        			mSeekOffset = msg.arg1;
        		
				try {
	            	// The rebuilt player is reset to Idle, prepared on the same local path, and
	            	// onPrepared then ends the seek. Each of the three exceptions caught here ends
	            	// in seekRestartFailed.
	            	mMediaPlayer.reset();
	            	mClosingPreviousSession = false;
	        		mMediaPlayer.setDataSource(getMediaServerPath());
	        		mMediaPlayer.setDisplay(mVideoSurfaceHolder);
	        		mMediaPlayer.setScreenOnWhilePlaying(true);
	        		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mMediaPlayer.prepare();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					seekRestartFailed();
				} catch (IllegalStateException e) {
					e.printStackTrace();
					seekRestartFailed();
				} catch (IOException e) {
					e.printStackTrace();
					seekRestartFailed();
				}

            	break;
            case AkamaiHLSService.MSG_PLAYBACK_FINISHED:
            	LogManager.log(TAG, "Playback finished event received");
            	// arg1 is stored as the last HTTP code. On Android 3 and above the event fires
            	// here; on older versions it comes from onCompletion.
            	mPlaybackFinished = true;
            	mLastHttpErrorCode = msg.arg1;
            	// On older Android, the finished event is left to onCompletion, which fires it once
            	// mPlaybackFinished is set.
            	if(Utils.isAndroid3OrAbove())
            		fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_FINISHED);
            	break;
            case AkamaiHLSService.MSG_PLAYBACK_ERROR:
            	mLastHttpErrorCode = msg.arg1;
            	// An arg2 of -1 means no usable HTTP status, so ERROR_FORMAT_UNKNOWN is used.
            	// Playback is stopped after the error event.
            	if(msg.arg2 == -1)
            		mLastErrorCode = ERROR_FORMAT_UNKNOWN;
            	else
            		mLastErrorCode = getErrorCode(mLastHttpErrorCode);
            	
            	LogManager.log(TAG, "Playback error message detected. Error: " + mLastErrorCode + ". Http error code: " + mLastHttpErrorCode);
            	fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_ERROR);
        		// The error event goes out before stop() releases the player, so listeners can
        		// still read the session state.
        		stop();
            	break;
            case AkamaiHLSService.MSG_GET_POSITION_RESULT:
            	// The date arrives as epoch milliseconds. POSITION_UPDATE fires only while playing
            	// and when either the DVR position or the date, compared to the second, has
            	// changed.
            	int positionInDVR = msg.getData().getInt(AkamaiHLSService.DVR_POSITION_KEY);
            	Date positionAsDate = new Date(msg.getData().getLong(AkamaiHLSService.DATE_POSITION_KEY));
            	
            	// Check if position changed
            	if(mMediaPlayer != null && mMediaPlayer.isPlaying() && (positionInDVR != mPositionInDVR || !Utils.equalDatesSecondLevel(positionAsDate, mPositionAsDate))) {
            		mPositionInDVR = positionInDVR;
            		mPositionAsDate = positionAsDate;
            		fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_POSITION_UPDATE);
            	}
            	
            	break;
            	
            case AkamaiHLSService.MSG_RESUME_SUCCEEDED:
            	break;
            	
            default:
                super.handleMessage(msg);
                break;
            }
        }
        
    }

	@Override
	public void setMediaAnalyticsConfigUrl(String configUrl) {
		mAnalyticsPlugin = new AnalyticsPlugin(mContext, configUrl);
		mAnalyticsPlugin.setData("device", "Android-HW-SDK");
		mAnalyticsPlugin.setData("os", "Android - " + android.os.Build.VERSION.RELEASE);
		mAnalyticsPlugin.setData("contentType", "HLS");			
		mAnalyticsPlugin.handleSessionInit(mMediaAnalyticsCallbacks, false);
	}
	
	
	@Override
	public void setMediaAnalyticsData(String key, String value) 
	{
		if (mAnalyticsPlugin != null)
		{
			mAnalyticsPlugin.setData(key, value);
		}
	}

	@Override
	public void setDefaultAudioConfig(int sample_rate, int channels) {
		//Ignore this for hardware player
	}

	@Override
	public String getStreamUrl() {
		return mStreamUrl;
	}

	@Override
	public int getLastErrorCode() {
		return mLastErrorCode;
	}
	
	/**
	 * The player could not be prepared again after a seek: the seek ends, with
	 * ERROR_RESOURCES_ISSUE as when the first prepare fails.
	 */
	private void seekRestartFailed() {
		mIsSeeking = false;
		mLastErrorCode = ERROR_RESOURCES_ISSUE;
		fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_ERROR);
	}
	
	/**
	 * Rebuilds the player after a live completion; onCompletion calls it only with a non-null
	 * player and no teardown in progress.
	 */
	private void recoverPlayback() {
		mClosingPreviousSession = true;
		mMediaPlayer.stop();
		mMediaPlayer.release();
		mMediaPlayer = null;
		initializeMediaPlayer();
		fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_START_REBUFFERING);
		
        // The request reuses MSG_SWITCH_BITRATE, like a bitrate switch, so startVideoPlayback
        // clears the switching state when playback restarts.
        if(sendMessageToService(AkamaiHLSService.MSG_SWITCH_BITRATE, (int)getCurrentBitrate(), 0)) {
			mIsSwitchingBitrate = true;
		}
	}
	
	/**
	 * HTTP status 403 maps to ERROR_NETWORK_SECURITY_ISSUE, any other 4xx or 5xx to
	 * ERROR_NETWORK_RESOURCE_DONT_EXIST, and everything else to ERROR_NETWORK_UNAVAILABLE. For
	 * example, 404 gives ERROR_NETWORK_RESOURCE_DONT_EXIST and 0 gives ERROR_NETWORK_UNAVAILABLE.
	 */
	private int getErrorCode(int httpErrorCode) {
		int errorCode;
    	if(httpErrorCode == 403) {
    		errorCode = ERROR_NETWORK_SECURITY_ISSUE;
    	}
    	else if(httpErrorCode >= 400 && httpErrorCode < 600) {
    		errorCode = ERROR_NETWORK_RESOURCE_DONT_EXIST;
    	}
    	else {
    		errorCode = ERROR_NETWORK_UNAVAILABLE;
    	}
    	
    	return errorCode;
	}
	
	@Override
	public Boolean isBitrateSupported(int iBitrateIndex) {
		Boolean b;
		if(iBitrateIndex >= 0 && iBitrateIndex < mAvailableBandwidths.length) {
			VariantItem variant = mAvailableBandwidths[iBitrateIndex];
			b = isBitrateVideoCodecSupported(variant) && isBitrateResolutionSupported(variant);
		}
		else {
			b = false; 
		}
		
		return b;
	}
	
	private Boolean isBitrateResolutionSupported (VariantItem variant) {
		Boolean b;

		// When the density or the variant's size is unknown, nothing is rejected. DENSITY_HIGH
		// and variants up to 800x600 are always accepted.
		if(mScreenDensity == 0 || variant.getHeight() == 0 || variant.getWidth() == 0) {
			b = true;
		}
		else if(mScreenDensity == DisplayMetrics.DENSITY_HIGH || (variant.getWidth() <= 800 && variant.getHeight() <= 600)) { 
			b = true;
		}
		else {
			// Compares in landscape order: a 720x1280 screen becomes 1280x720, so a 1280x720
			// variant fits and a 1920x1080 one is rejected.
			int landscapeWidth, landscapeHeight;
			if(mMaxScreenWidth > mMaxScreenHeight) {
				landscapeWidth = mMaxScreenWidth;
				landscapeHeight = mMaxScreenHeight;
			}
			else {
				landscapeWidth = mMaxScreenHeight;
				landscapeHeight = mMaxScreenWidth;
				
			}
			// The variant's video must fit in the screen
			b = variant.getWidth() <= landscapeWidth && variant.getHeight() <= landscapeHeight;
		}
		
		return b;
	}
	
	/**
	 * Only an empty profile or exactly Baseline, matched with case, counts as supported; any other
	 * name, such as Main, is rejected.
	 */
	private Boolean isBitrateVideoCodecSupported(VariantItem variant){
		return variant.getVideoProfile().length() > 0 && !variant.getVideoProfile().equals("Baseline") ? false : true;			
	}
}
