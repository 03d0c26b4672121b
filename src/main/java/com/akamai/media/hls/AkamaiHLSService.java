/*
 * Runs as a bound Android service that drives HLS playback for a single client, which talks to it
 * through Messenger messages handled on the main thread by IncomingHandler. Loading the main
 * playlist happens off the main thread in MainPlaylistLoader, and its result moves the ServerState
 * from IS_STOPPED to IS_MAIN_PLAY_LIST_OBTAINED. A start message puts HlsClient to work; HlsClient
 * then hands each downloaded segment back through processBuffer. processBuffer feeds the segment
 * to NativeHelper and, once CACHE_SIZE segments have been accepted, starts the native RTSP server
 * and a one-second status loop. Seeking and segment processing share mSeekResult, mSeekingPending
 * and the sample counters, and mProcessingLock guards them.
 */
package com.akamai.media.hls;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.format.Time;

import com.akamai.utils.LogManager;
import com.akamai.utils.Utils;

import java.util.Date;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Because it implements MemoryBufferProcessor, HlsClient can call back into processBuffer,
 * getBuffersInQueue, forceBufferProcessing, setLastErrorCode and getNetsessionMode.
 */
public class AkamaiHLSService extends Service implements MemoryBufferProcessor{
    private static final String TAG = "Android SDK HW - Service";
    
    /**
     * Message codes carried in Message.what, in both directions: requests from the client and
     * notifications sent back to it.
     */
    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_UNREGISTER_CLIENT = 2;
    public static final int MSG_LOAD_MAIN_PLAYLIST = 3;
    public static final int MSG_MAIN_PLAYLIST_IS_LOADED = 4;
    public static final int MSG_START_PLAY = 5;
    public static final int MSG_PLAY_IS_STARTED = 6;
    public static final int MSG_STOP_SERVER = 7;
    public static final int MSG_QUEUED_SEGMENTS = 8;
    public static final int MSG_UPDATE_PLAYBACK_INFO = 9;
    public static final int MSG_PLAYER_SEEK = 10;
    public static final int MSG_SEEK_SUCCEEDED = 11;
    public static final int MSG_PLAYER_PAUSED = 12;
    public static final int MSG_PLAYER_RESUMED = 13;
    public static final int MSG_BANDWIDTH_INFO = 14;
    public static final int MSG_SWITCH_BITRATE = 15;
    public static final int MSG_GET_POSITION_REQUEST = 16;
    public static final int MSG_GET_POSITION_RESULT = 17;
    public static final int MSG_SWITCH_BITRATE_SUCCEEDED = 18;
    public static final int MSG_PLAYBACK_FINISHED = 19;
    public static final int MSG_RESUME_SUCCEEDED = 20;
    public static final int MSG_NETSESSION_MODE = 21;
    public static final int MSG_PLAYBACK_ERROR = 22;
    
    /**
     * Bundle keys for the values that go with messages in either direction.
     */
    public static final String HSL_SERVER_URL_KEY = "HlsServerUrl";
    public static final String BUFFERS_TO_DOWNLOAD_POSITION_KEY = "BuffersToDownloadPositionKey";
    public static final String BYTES_LEN_POSITION_KEY = "BytesLenPositionKey";
    public static final String DVR_POSITION_KEY = "DVRPositionKey";
    public static final String DATE_POSITION_KEY = "DatePositionKey";
                
    
    /**
     * Result codes sent in arg1 of MSG_MAIN_PLAYLIST_IS_LOADED; PROCESSING_BUFFER_ERROR is not
     * referenced in this class.
     */
    public static final int NO_ERROR = 0;
    public static final int MAIN_PLAYLIST_LOAD_ERROR = 1;
    public static final int INVALID_SERVER_STATE_ERROR = 2;
    
    public static final int PROCESSING_BUFFER_ERROR = 3;
    
    /**
     * Sent in arg1 of MSG_PLAY_IS_STARTED, with the duration in arg2 (0 when the start fails).
     */
    public static final int STREAM_RESULT_IS_ERROR = -1;
    public static final int STREAM_RESULT_IS_LIVE_STREAM = 0;
    public static final int STREAM_RESULT_IS_VOD_STREAM = 1;
    
    /**
     * Port handed to NativeHelper.startServer when playback begins.
     */
    public static final int RTSP_PORT = 7655;
    
    /**
     * Number of successfully processed segments held back before the server is started, so with 1
     * the server starts while handling the second successful segment.
     */
    public static final int CACHE_SIZE = 1;
    
    
    /**
     * Last HTTP status reported through setLastErrorCode; it is passed on with playlist load
     * failures, playback errors and the finished event.
     */
    private int mLastHTTPErrorCode;
    
    /**
     * Created while the service's fields are initialised, so it is bound to the looper of the
     * thread that constructs the service, and every request below runs on that thread one at a
     * time.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    LogManager.log(TAG, "New client connected" + mClient);
                    // Only one client is kept: a later registration replaces the reply Messenger,
                    // and all notifications go to it.
                    mClient = msg.replyTo;
                    break;
                case MSG_UNREGISTER_CLIENT:
                    LogManager.log(TAG, "MSG_UNREGISTER_CLIENT");
                    mClient = null;
                    stop(true);                    
                    break;
                case MSG_LOAD_MAIN_PLAYLIST:
                {
                    // A load request in any state other than stopped tears down the current
                    // session first, so the new playlist always starts from IS_STOPPED.
                    if(mServerState != ServerState.IS_STOPPED)
                    {
                        LogManager.log(TAG, "MSG_LOAD_MAIN_PLAYLIST: Invalid service state: " + mServerState);                        
                        stop(true);
                    }
                    String url = msg.getData().getString(HSL_SERVER_URL_KEY);
                    // The network load runs in the AsyncTask's background thread, and the reply is
                    // sent from sendMainPlaylistLoadedResult.
                    MainPlaylistLoader mainPlaylistLoader = new MainPlaylistLoader(AkamaiHLSService.this);
                    mainPlaylistLoader.execute(url);
                    break;
                }                    
                case MSG_START_PLAY:
                {
                    // Start is accepted only after a playlist has been loaded; otherwise the
                    // client gets MSG_PLAY_IS_STARTED with STREAM_RESULT_IS_ERROR and the state
                    // does not change.
                    if(mServerState != ServerState.IS_MAIN_PLAY_LIST_OBTAINED)
                    {
                        sendMessageToClient(MSG_PLAY_IS_STARTED, STREAM_RESULT_IS_ERROR, 0);
                        
                    }
                    else
                    {
                        int startPoint = msg.arg1;
                        
                        mServerState = ServerState.IS_WAITING_FOR_START;
                        // arg1 of the request is the start point; the two -1 values are the same
                        // ones the bitrate switch passes when it has no segment or DVR position.
                        mHlsClient.start(startPoint, -1, -1);
                        // Resets the seek countdown, the one-shot finished flag, the error code
                        // and the cache counters, so a new session starts like the first one.
                        mSamplesAfterSeeking = -1;
                        mFinishedEventSent = false;
                        mLastHTTPErrorCode = 0;
                        
                        mSamplesInCache = 0;
                        mBuffersProcessed = 0;
                        
                    }                    
                    break;
                }
                case MSG_STOP_SERVER:
                {
                    stop(true);                   
                }
                    break;
                case MSG_UPDATE_PLAYBACK_INFO:                  
                {
                    // Self-rescheduling status loop, first posted from processBuffer when the
                    // server starts: each run queues the next one after 1000 ms, so the loop ends
                    // once mClient is null.
                    if(mClient != null)
                    {                     
                        Message msgUpdate = obtainMessage(MSG_UPDATE_PLAYBACK_INFO);
                        int clientBandwidth = getClientBandwidth();
                        sendMessageDelayed(msgUpdate, 1000);
                        notifyNumberOfPendingBuffers(getBuffersInQueue(), getBuffersProcessed(), mHlsClient.getNumberOfSegmentsInQueue());
                        notifyClientBandwidth(clientBandwidth);
                        // Finished is reported only when the native side has played to the end and
                        // no segments remain to download; notifyPlaybackFinished then sends it
                        // only once.
                        if(mNativeHelper.isPlaybackFinished() && mHlsClient.getNumberOfSegmentsInQueue() == 0)
                            notifyPlaybackFinished();
                    }
                }
                    break;
                case MSG_PLAYER_SEEK:
                {
                    int position = msg.arg1;                    
                    LogManager.log(TAG, "MSG_PLAYER_SEEK: " + position);
                    seek(position);                    
                    break;
                }
                case MSG_PLAYER_PAUSED:
                    LogManager.log(TAG, "MSG_PLAYER_PAUSED");
                    // The pause time and duration are recorded only while playing; on resume the
                    // elapsed time is only logged.
                    if(mServerState == ServerState.IS_PLAYING)
                    {
                        mPauseTime.setToNow();
                        mStreamDuration = mHlsClient.getDuration();
                        // Live streams on devices below Android 3 are paused explicitly on the native side
                        if(mHlsClient.isLive() && !Utils.isAndroid3OrAbove())
                        {
                            LogManager.log(TAG, "Forcing pause");
                            mNativeHelper.forcePause();
                        }
                    }
                    break;
                case MSG_PLAYER_RESUMED:
                { 
                    LogManager.log(TAG, "MSG_PLAYER_RESUMED");
                    Time now = new Time();
                    now.setToNow();
                    // Elapsed pause in whole seconds, e.g. 12500 ms between pause and resume gives
                    // 12.
                    long difference = (now.toMillis(true) - mPauseTime.toMillis(true)) / 1000; // in seconds                                 
                    
                    LogManager.log(TAG, "Paused during " + difference + " second, less then " + mStreamDuration + ". Continue from last position");                    
                    // Resume always tells the client to continue from the current position (arg1
                    // 0).
                    sendMessageToClient(MSG_RESUME_SUCCEEDED, 0/*Continue from the current position*/, 0);
                    // Live streams on devices below Android 3 are resumed explicitly on the native side
                    if(mHlsClient.isLive() && !Utils.isAndroid3OrAbove())
                    {
                        LogManager.log(TAG, "Forcing resuming");
                        mNativeHelper.forceResume();
                    }
                    break;
                }
                case MSG_SWITCH_BITRATE:
                {
                    LogManager.log(TAG, "MSG_SWITCH_BITRATE");
                    // Asks the native side which segment file is playing, so that the restart at
                    // the new bitrate can continue from that segment's media sequence.
                    PlayingSegmentInfo playInfo = new PlayingSegmentInfo();
                    String playingSegmentPath = null;
                    if(mNativeHelper.getCurrentPosition(playInfo) == 0)
                    {                        
                        playingSegmentPath = playInfo.path;
                    }
                    LogManager.log(TAG, "Current playing path: " + playingSegmentPath);
                    int position = -1;
                    // If the playing segment has media sequence 120, start gets 119; if no path is
                    // known, position stays -1 and start gets -2.
                    if(playingSegmentPath != null)
                        position = mHlsClient.getMediaSequenceForSegment(playingSegmentPath);
                    
                    PositionResult positionRes = getPosition();
                    int dvrPosition = -1;
                    
                    // For live streams the client gets offset -1 and the DVR position goes to the
                    // restart; for VOD the client gets the current time and the restart gets DVR
                    // position -1.
                    if(mHlsClient.isLive())
                    {   
                        if(positionRes != null)
                            dvrPosition = positionRes.getPositionInDVR();
                        notifyBitrateChangeSucceeded(msg.arg1, -1);
                    }
                    else
                    {                        
                        int currentTime = positionRes != null ? positionRes.getPositionInDVR() : 0;
                        notifyBitrateChangeSucceeded(msg.arg1, currentTime);
                    }
                    // stop(false) keeps the client data for the switch; setting
                    // IS_WAITING_FOR_START afterwards makes processBuffer refill the cache and
                    // start the server again at the new bitrate.
                    stop(false); 
                    mServerState = ServerState.IS_WAITING_FOR_START;
                    mHlsClient.start(msg.arg1, position - 1, dvrPosition);
                    LogManager.log(TAG, "Switch command managed properly");                    
                    break;
                }
                case MSG_GET_POSITION_REQUEST:
                    // When there is no position (not playing, or the native query failed), the
                    // reply carries the saved stream duration and the current time instead.
                    PositionResult positionRes = getPosition();
                    Message msgResponse = Message.obtain(null, MSG_GET_POSITION_RESULT);                                            
                    Bundle bundle = new Bundle();                                            
                    if(positionRes == null)
                    {
                        Date positionDate = new Date();
                        bundle.putInt(DVR_POSITION_KEY, mStreamDuration);
                        bundle.putLong(DATE_POSITION_KEY, positionDate.getTime());
                    }
                    else
                    {
                        Date positionDate = positionRes.getPositionAsDate();
                        if(positionDate == null)
                            positionDate = new Date();
                        bundle.putInt(DVR_POSITION_KEY, positionRes.getPositionInDVR());
                        bundle.putLong(DATE_POSITION_KEY, positionDate.getTime());                                                                                        
                    }
                    msgResponse.setData(bundle);
                    try {
                        mClient.send(msgResponse);
                    } catch (RemoteException e) {
                        LogManager.error(TAG, "Failed to send MSG_GET_POSITION_RESULT message to the client");                        
                    }
                    break;
                case MSG_NETSESSION_MODE:
                {
                    LogManager.log(TAG, "Changing netsession mode to: " + msg.arg1);
                    // Stored only; HlsClient can read it back through getNetsessionMode.
                    mNetSessionMode = msg.arg1;                    
                    break;
                }
                default:
                    super.handleMessage(msg);
            }
        }     
       
        /**
         * The new bitrate goes in arg1 and the seek offset in arg2; -1 means no offset (live
         * streams).
         */
        private void notifyBitrateChangeSucceeded(int bitrate, int seekOffset)
        {
            sendMessageToClient(MSG_SWITCH_BITRATE_SUCCEEDED, bitrate, seekOffset);            
        }
    }
           
    
  
    
    /**
     * The Messenger wraps the handler, and onBind returns its binder, so every client request
     * arrives at IncomingHandler.
     */
    final IncomingHandler mIncomingHandler = new IncomingHandler();
    final Messenger mMessenger = new Messenger(mIncomingHandler);
    private NativeHelper mNativeHelper = new NativeHelper();
    private HlsClient mHlsClient = new HlsClient(this);
    private Messenger mClient = null;
    /**
     * Successful segments counted since start or stop, used to hold back the server start until
     * CACHE_SIZE is reached.
     */
    private int mSamplesInCache = 0;
    private int mBuffersProcessed = 0;
    private ServerState mServerState = ServerState.IS_STOPPED;    
    /**
     * Non-null from a successful seekTo until MSG_SEEK_SUCCEEDED is delivered; while set,
     * forceBufferProcessing returns true.
     */
    private SeekResult mSeekResult = null;
    /**
     * True from seek until the target segment has been processed; meanwhile, other segments are
     * skipped.
     */
    private boolean mSeekingPending = false;
    private Time mPauseTime = new Time();
    private int mStreamDuration = 0;
    /**
     * Countdown of segments after a seek before success is reported; -1 means no countdown is
     * running.
     */
    private int mSamplesAfterSeeking = -1;
    private boolean mFinishedEventSent = false;
    /**
     * Taken by seek and processBuffer so that the seek fields change under one lock.
     */
    private final Lock mProcessingLock = new ReentrantLock();
    /**
     * Last bandwidth sent, so that unchanged values are not sent again.
     */
    private int mLastClientBandwidthReported = -1;
    private int mNetSessionMode = 0;
    
        
    @Override
    public void setLastErrorCode(int errorCode, int httpErrorCode)
    {
        mLastHTTPErrorCode = httpErrorCode;
        sendMessageToClient(MSG_PLAYBACK_ERROR, httpErrorCode, errorCode);                
    }
    
    @Override
    public int getBuffersInQueue()
    {
        return mNativeHelper.getBuffersInQueue();
    }
    
    public int getBuffersProcessed()
    {
        return mBuffersProcessed;
    }

    @Override
    public boolean forceBufferProcessing() {        
        return mSeekResult != null;
    }

    public int getClientBandwidth()
    {
        return mHlsClient.getClientBandwidth();
    }
    
    /**
     * Returns false only when delivery throws RemoteException; with no client nothing is sent and
     * true is returned, which callers treat as delivered.
     */
    private boolean sendMessageToClient(int messageType, int arg1, int arg2)
    {
        boolean res = true;
        if(mClient != null)
        {
            Message msg = Message.obtain(null, messageType);
            msg.arg1 = arg1;
            msg.arg2 = arg2;
            try {
                mClient.send(msg);
            } catch (RemoteException exc) {
                LogManager.error(TAG, "Failed to send message to the client");
                exc.printStackTrace();
                res = false;
            }            
        }
        
        return res;
    }
    
    /**
     * Runs under mProcessingLock so that processBuffer never sees a new mSeekResult without
     * mSeekingPending. If seekTo returns null it retries at position 0; the ReentrantLock lets
     * that nested call lock again on the same thread.
     */
    private void seek(int seekPosition)
    {
        mProcessingLock.lock();        
        mSeekResult = mHlsClient.seekTo(seekPosition);
        
        LogManager.log(TAG, "Seek result is null: " + (mSeekResult == null));
        if(mSeekResult != null)
        {                        
            mSeekingPending = true;            
        }
        else
        {
            LogManager.log(TAG, "Error while seeking. Going to the start of the playback");
            seek(0);
        }
        mProcessingLock.unlock();
    }
    
    @Override
    public IBinder onBind(Intent intent) {        
        return mMessenger.getBinder();
    }
    
    /**
     * Unbinding ends the session and the service; returning false means onRebind will not be
     * called.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        stop(true);
        stopSelf();
        return false;
    }    
           
    
    /**
     * arg1 is the native queue length, arg2 the processed count, and the number of segments still
     * to download goes in the bundle.
     */
    public void notifyNumberOfPendingBuffers(int buffersInQueue, int buffersProcessed, int buffersToBeDownloaded)
    {
        if(mClient != null)
        {
            Bundle data = new Bundle();
            Message msg = Message.obtain(null, MSG_QUEUED_SEGMENTS, buffersInQueue, buffersProcessed);
            data.putInt(BUFFERS_TO_DOWNLOAD_POSITION_KEY, buffersToBeDownloaded);
            msg.setData(data);
            try {
                mClient.send(msg);
            } catch(Exception exc){
                LogManager.error(TAG, "Error sending messsage. sendNumberOfQueuedSegments");
                exc.printStackTrace();
            }
        }
    }
    
    /**
     * Sent only when the value changes and is non-zero, e.g. readings 800000, 800000, 0, 1200000
     * send only 800000 and 1200000; a zero reading leaves the last reported value as it was.
     */
    private void notifyClientBandwidth(int bandwidth)
    {
        if(mClient != null && bandwidth != mLastClientBandwidthReported && bandwidth != 0)
        {
            Bundle data = new Bundle();
            Message msg = Message.obtain(null, MSG_BANDWIDTH_INFO, bandwidth, 0);
            data.putLong(BYTES_LEN_POSITION_KEY, mHlsClient != null ? mHlsClient.getNumberOfBytesDownloaded() : 0L);
            msg.setData(data);
            try {
                mClient.send(msg);
            } catch(Exception exc){
                LogManager.error(TAG, "Error sending messsage. notifyClientBandwidth");
                exc.printStackTrace();
            }
            mLastClientBandwidthReported = bandwidth;
        }
    }
    
    /**
     * Sent once per session: the flag is cleared only by a new start or a successful seek.
     */
    private void notifyPlaybackFinished()
    {
        if(mClient != null && !mFinishedEventSent)
        {
            mFinishedEventSent = true;
            sendMessageToClient(MSG_PLAYBACK_FINISHED, mLastHTTPErrorCode, 0);
        }
    }
        
    /**
     * Called from MainPlaylistLoader.doInBackground, so the network load stays off the handler
     * thread.
     */
    public VariantItem[] loadMainPlaylist(String mainPlaylistUrl)
    {        
        return mHlsClient.loadMainPlaylist(mainPlaylistUrl);        
    }
    
    /**
     * Called from onPostExecute on the main thread. On success the variants go in the bundle under
     * "Bandwidths" and the state moves to IS_MAIN_PLAY_LIST_OBTAINED, even if no client is
     * registered; on failure arg2 carries the last HTTP status.
     */
    public void sendMainPlaylistLoadedResult(VariantItem[] vItems){
        
        Message msgAnswer = Message.obtain(null, MSG_MAIN_PLAYLIST_IS_LOADED);
        if(vItems != null)
        {
            msgAnswer.arg1 = NO_ERROR;
            Bundle b = new Bundle();
            b.putParcelableArray("Bandwidths", vItems);
            msgAnswer.setData(b);
            
            mServerState = ServerState.IS_MAIN_PLAY_LIST_OBTAINED;
        }else              
        {
            msgAnswer.arg1 = MAIN_PLAYLIST_LOAD_ERROR;
            msgAnswer.arg2 = mLastHTTPErrorCode;
        }
        if(mClient != null)
            try {
                mClient.send(msgAnswer);
            } catch (RemoteException e) {
                LogManager.error(TAG, "Failed to send MSG_MAIN_PLAYLIST_IS_LOADED message to the client");
                // If the reply cannot be delivered, the state goes back to stopped, so a later
                // start request is refused.
                mServerState = ServerState.IS_STOPPED;                
            }
    }
    
    @Override
    public boolean processBuffer(String segmentFilePath, byte[] buffer) {
        // Returns true when the segment is treated as consumed; outside IS_PLAYING and
        // IS_WAITING_FOR_START nothing is done and false is returned.
        int res = 0;
        boolean segmentIsProcessed = false;
        if(mServerState == ServerState.IS_PLAYING || mServerState == ServerState.IS_WAITING_FOR_START)
        {
            mProcessingLock.lock();
            if(mSeekResult != null)
                LogManager.log(TAG, "Seeking pending: " + mSeekingPending +  ".  SegmentUrl: " + mSeekResult.SegmentUrl + " . url: " + segmentFilePath);
            // While a seek is pending, every segment except the seek target is dropped and still
            // reported as processed; the URL comparison ignores case.
            if(mSeekingPending && mSeekResult != null && !mSeekResult.SegmentUrl.equalsIgnoreCase(segmentFilePath))
            {
                LogManager.log(TAG, "Seeking pending. No processing segment: " + segmentFilePath);
                segmentIsProcessed = true;
                mProcessingLock.unlock();
            }
            else
            {                
                LogManager.log(TAG, "---- Samples in cache: " +  mSamplesInCache  +  " Next Url: " + segmentFilePath + " - State: " + mServerState);
                
                // mSeekingPending tells the native side that this segment is the seek target.
                res = mNativeHelper.processSegment(segmentFilePath, buffer, mSeekingPending);
                if(res == 0)    
                {                
                    mBuffersProcessed ++;
                    // Fills the cache first: with CACHE_SIZE 1, the first successful segment after
                    // a start only raises mSamplesInCache to 1 and returns, and the next one
                    // reaches the start-up branch.
                    if(mSamplesInCache < CACHE_SIZE)
                    {
                        mSamplesInCache ++;
                        mProcessingLock.unlock();
                        return true;
                    }
                    if(mServerState == ServerState.IS_WAITING_FOR_START)
                    {   
                                                
                        LogManager.log(TAG, String.format("Starting Server. Port: %d, Duration: %d seconds", RTSP_PORT, mHlsClient.getDuration()));
                        // Live streams pass a duration of 0; VOD passes the playlist duration in
                        // seconds. res is replaced by the server result, so a failed start makes
                        // processBuffer return false.
                        res = mNativeHelper.startServer(RTSP_PORT, mHlsClient.isLive() ? 0/*sec.*/ : mHlsClient.getDuration());                                            
                        int duration = 0;
                        int streamIsLive;
                        if(res == 0)
                        {
                            // Reports live or VOD to the client: for live, the duration sent is
                            // the DVR window length; for VOD, it is the full duration.
                            mServerState = ServerState.IS_PLAYING;
                            
                            if(mHlsClient.isLive())
                            {
                                streamIsLive = STREAM_RESULT_IS_LIVE_STREAM;
                                duration = mHlsClient.getDVRLength();
                            }
                            else
                            {
                                streamIsLive = STREAM_RESULT_IS_VOD_STREAM;
                                duration = mHlsClient.getDuration(); 
                            }
                        }
                        else
                        {
                            streamIsLive = STREAM_RESULT_IS_ERROR;
                            stop(true);
                        }
                        LogManager.log(TAG, "Sending start command to the media client. Result: " + streamIsLive);
                        sendMessageToClient(MSG_PLAY_IS_STARTED, streamIsLive, duration);
                        
                        // Starts the one-second status loop, whether or not the server started.
                        Message msgUpdate = mIncomingHandler.obtainMessage(MSG_UPDATE_PLAYBACK_INFO);
                        mIncomingHandler.sendMessageDelayed(msgUpdate, 1000);                                                                        
                    }
                    else
                    {                        
                        // When the seek target is processed, the countdown is set to CACHE_SIZE +
                        // 1 = 2 and at once decremented to 1; the next segment brings it to 0, and
                        // success is reported then, or sooner if no segments remain queued.
                        if(mSeekingPending)
                        {
                            LogManager.log(TAG, "Seeking pending. Setting cache size: " + CACHE_SIZE);
                            mSamplesAfterSeeking = CACHE_SIZE + 1;
                            mSeekingPending = false;
                        }
                        
                        if(mSamplesAfterSeeking > 0)
                            mSamplesAfterSeeking --;
                        
                        if(mSeekResult != null && (mSamplesAfterSeeking == 0 || /*Just in case*/mHlsClient.getNumberOfSegmentsInQueue() == 0))                            
                        {
                            mSamplesAfterSeeking = -1;
                            LogManager.log(TAG, "Restarting playback after a seeking operation");
                            // mSeekResult is cleared only if the message was delivered; otherwise
                            // it stays set and forceBufferProcessing keeps returning true.
                            if(sendMessageToClient(MSG_SEEK_SUCCEEDED, mSeekResult.Offset, 0 ))
                            {
                                mSeekResult = null;
                                mFinishedEventSent = false;
                            }
                        }
                    }
                }
                else
                {
                    // A native processing failure ends the session and reports
                    // STREAM_RESULT_IS_ERROR with the last HTTP status.
                    LogManager.error(TAG, "Failed to process the media segment");
                    stop(true);
                    setLastErrorCode(STREAM_RESULT_IS_ERROR, mLastHTTPErrorCode);
                }
                mProcessingLock.unlock();
                // true only when the native call that ran last (processing, or server start)
                // returned 0.
                segmentIsProcessed = (res == 0);
            }
            
        }
        
        return segmentIsProcessed;
    }
    
    @Override
    public void onDestroy() {        
        super.onDestroy();
    }

    /**
     * Stop server.
     * @param clearClient true indicates that server must stop and clear client data,
     *                    false means that server will be stopped to prepare switching bitrate.
     */
    private void stop(boolean clearClient){
        // The state is IS_STOPPING while HlsClient and the native server shut down, and IS_STOPPED
        // once the counters are reset.
        mServerState = ServerState.IS_STOPPING;
        if(mHlsClient != null) // It should be always true.
            mHlsClient.stop(clearClient);
        
        mNativeHelper.stopServer();
                    
        // Resetting the counters makes the next start or bitrate switch fill the cache again
        // before the server starts.
        mSamplesInCache = 0;
        mBuffersProcessed = 0;        
        mServerState = ServerState.IS_STOPPED;
    }
    
    /**
     * Returns null unless playing and the native side reports a segment path and offset, which
     * HlsClient turns into a DVR position and a date.
     */
    private PositionResult getPosition()
    {
        PositionResult positionRes = null;
        if(mServerState == ServerState.IS_PLAYING)
        {   
            PlayingSegmentInfo info = new PlayingSegmentInfo();            
            int res = mNativeHelper.getCurrentPosition(info);
            if(res == 0)
            {
                positionRes = mHlsClient.getPosition(info.path, info.offset);
            }            
        }
        return positionRes;
    }
    
    @Override
    public int getNetsessionMode() {        
        return mNetSessionMode;
    }
    
    
   
    
    /**
     * Loads the main playlist on a background thread and hands the variant array, or null on
     * failure, back to the service on the main thread.
     */
    private class MainPlaylistLoader extends AsyncTask<String, Void, VariantItem[]>{
        
        private AkamaiHLSService mService;
        
        public MainPlaylistLoader(AkamaiHLSService service) {
            mService = service;            
        }
        
       

        @Override
        protected VariantItem[] doInBackground(String... params) {
            String url = params[0];
            return mService.loadMainPlaylist(url);
        }

        @Override
        protected void onPostExecute(VariantItem[] result) {
            LogManager.log(TAG, "onPostExecute");
            mService.sendMainPlaylistLoadedResult(result);
            super.onPostExecute(result);
        }
    }
    
    /**
     * Normal path: IS_STOPPED, then IS_MAIN_PLAY_LIST_OBTAINED after loading, IS_WAITING_FOR_START
     * after start, IS_PLAYING once the server runs, and IS_STOPPING only inside stop.
     */
    private enum ServerState
    {
        IS_STOPPED, IS_MAIN_PLAY_LIST_OBTAINED, IS_WAITING_FOR_START, IS_PLAYING, IS_STOPPING;
    }
}
