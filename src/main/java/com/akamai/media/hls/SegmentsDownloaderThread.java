/*
 * Refetches the variant playlist over HTTP in the background and passes its text to
 * SegmentsDownloader.reloadPlaylist, pacing fetches by segment duration. run sleeps in 200 ms
 * steps until mReloadTime has passed. Once the playlist is complete, it waits until no segment is
 * left to hand out and then exits. A fetch that still fails after its retries ends the thread and
 * records the last HTTP response code on the buffer processor; a parse failure also ends the
 * thread. stopThread sets the volatile flag and cancels the current download.
 */
package com.akamai.media.hls;

import android.text.format.Time;
import android.util.Log;

import com.akamai.utils.LogManager;

public class SegmentsDownloaderThread extends Thread {
    /**
     * Caps fetch attempts per reload at 10, with 200 ms pauses between failures.
     */
    private final int MAX_DOWNLOAD_RETRIES = 10;
    private final static String TAG =  "Android SDK HW - SegmentsDownloaderThread";
    private SegmentsDownloader      mSegmentsDownloader;
    private volatile boolean        mStop;
    /**
     * The earliest time for the next fetch, pushed forward after each successful reload.
     */
    private Time                    mReloadTime = null;
    /**
     * Counts consecutive reloads that found the same text. It sets how long the next wait is and
     * is reset when the text changes.
     */
    private int                     mUnchangedCount = 0;
    private int						mStreamDuration = 0;
    private int 					mLastSegmentDuration = 0;
    private long					mNumberOfBytesDownloaded = 0;
    private HttpDownloader          mHttpLoader;
    
    public SegmentsDownloaderThread(SegmentsDownloader segmentsDownloader){
        mSegmentsDownloader = segmentsDownloader;
        mStop = false;
        mReloadTime = new Time();
        mHttpLoader = new HttpDownloader();
    }
    
    public void stopThread() {
        mStop = true;
        mHttpLoader.cancelDownload();
    }
    
    public long getNumberOfBytesDownloaded() {
    	return mNumberOfBytesDownloaded;
    }
    
    @Override
    public void run() {
        super.run();
        Log.i(TAG, "Running Segment Downloader Thread: " + mStop);
        mNumberOfBytesDownloaded = 0;
        try{
        while (!mStop) {
            if (mReloadTime != null) {
                Time currentTime = new Time();
                currentTime.setToNow();
                // A negative comparison means the reload time has not yet been reached.
                if (Time.compare(currentTime, mReloadTime) < 0) {
                    sleep(200);
                    continue;
                }
            }
            
            if (mSegmentsDownloader.isPlaylistComplete()) {
                // A complete playlist needs no more fetches. The loop only waits for the remaining
                // segments to be handed out, or for a stop.
                while (mSegmentsDownloader.hasNextMediaSegment() && !mStop) {
                    sleep(200);
                }
                
                if (!mStop) {
                    LogManager.log(TAG, "Playlist is completed");
                    mStop = true;
                    return;
                }
                else {
                	LogManager.log(TAG, "Thread 1: returning *");
                	return;
                }
            }
            
            if (!reloadPlaylist()) {
            	LogManager.error(TAG, "Failed to reload a playlist");
                return;
            }
        }
        LogManager.log(TAG, "Thread 1: returning");
        } catch (Exception e){
        	LogManager.error(TAG, "Error in thread: " + e.getMessage());
        	e.printStackTrace();
        }
    }
    
    private boolean reloadPlaylist(){
    	mHttpLoader.setCookies(mSegmentsDownloader.getCookies());
    	int count = 0;
    	byte data[] = null;
    	// Ends on the first non-empty body, on a stop, or after 10 empty or failed results.
    	while(count < MAX_DOWNLOAD_RETRIES && !mStop) {
    		data = mHttpLoader.loadFile(mSegmentsDownloader.getPlaylistPath(), null, false);
	        if(data == null || data.length == 0){
	            count++;
	            LogManager.error(TAG, "Failed to load variant playlist: " + mSegmentsDownloader.getPlaylistPath() + ". Number of retries: " + count);
	            try {
					sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	        }
	        else{
	        	break;
	        }
    	}
    	
        if(data == null || data.length == 0){
        	// Passes 0 together with the last HTTP response code to the buffer processor.
        	mSegmentsDownloader.getBufferProcessor().setLastErrorCode(0, mHttpLoader.getLastHttpResponseCode());
            return false;
        }
        
        mNumberOfBytesDownloaded += data.length;
        if(!mSegmentsDownloader.reloadPlaylist(new String(data))){
        	LogManager.error(TAG, "ReloadPlaylist: Failed to parse variant playlist");
            return false;
        }
        
        if (mSegmentsDownloader.isPlaylistChanged()) {
            mUnchangedCount = 0;
            mLastSegmentDuration = mSegmentsDownloader.getLastSegmentDuration();
            mReloadTime.setToNow();
            // A changed playlist is fetched again after two-thirds of its last segment's duration,
            // so a 6 s segment gives 4000 ms.
            mReloadTime.set(mReloadTime.toMillis(false) + ((mLastSegmentDuration * 2 * 1000) / 3));
        }
        else {
            // Repeated unchanged reloads wait longer each time. For a 6 s segment, the first
            // unchanged reload gives 6000 ms, which becomes 4000 ms after the two-thirds factor.
            // The second gives 9000 ms, which becomes 6000 ms, and the third and later ones give
            // 18000 ms, which becomes 12000 ms.
            long nTimeoutValue = 0;
            if (mUnchangedCount == 0) {
                nTimeoutValue = mLastSegmentDuration * 1000;
            }
            else if (mUnchangedCount == 1) {
                nTimeoutValue = (mLastSegmentDuration * 3 * 500);
            }
            else {
                nTimeoutValue = (mLastSegmentDuration * 3 * 1000);
            }
            
            nTimeoutValue = (2 * nTimeoutValue) / 3;
            mUnchangedCount++;
            mReloadTime.setToNow();
            mReloadTime.set(mReloadTime.toMillis(false) + nTimeoutValue);
        }
        
        return true;
    }
    
    public int getStreamDuration() {
    	return mStreamDuration;
	}
}
