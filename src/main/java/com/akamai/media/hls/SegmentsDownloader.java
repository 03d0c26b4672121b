/*
 * Keeps a cursor into a parsed HLS media playlist and hands out its segments one at a time through
 * getNextMediaSegment. The constructor builds a downloader thread and a processing thread around
 * this object. start records the resume sequence and DVR position, then launches both threads, and
 * stop signals and joins them in that order. Each reload reparses the playlist text and moves the
 * cursor: after a previously played sequence, near the live edge, or after the last segment handed
 * out. seekTo, getNextMediaSegment, getPosition and reloadPlaylist change or read the cursor and
 * playlist under one reentrant lock.
 */
package com.akamai.media.hls;

import android.util.Log;

import com.akamai.utils.LogManager;

import java.util.Date;
import java.util.Hashtable;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SegmentsDownloader {
    private final static String TAG =  "Android SDK HW - SegmentsDownloader";
    /**
     * Stands in for the current time in getPosition when the object was set up for unit testing,
     * so computed dates are repeatable.
     */
    public static final Date TEST_DATE = new Date(2100, 1, 1, 5, 0, 0);
    private PlayListParser                  mPlaylist = null;
    private String                          mPlaylistUrl;
    private boolean                         mPlaylistChanged = true;
    private boolean                         mFirstlyLoaded = true;
    private String                          mLastDownloadedSegmentUrl = null;
    private long                            mLastDownloadedSegmentMediaSequence = 0;
    /**
     * Index of the next segment to hand out. The value -1 means there is no valid position, either
     * before the first successful reload or after one that found no place. A value equal to the
     * item count means every listed segment has been handed out.
     */
    private int                             mCurrentSegmentIndex = -1;
    /**
     * Written by getSeekingSegmentIndex as the seconds of playlist that come before the chosen
     * segment; seekTo returns it as the offset.
     */
    private int                             mSegmentOffset;
    private boolean 					    mCreateForUnitTesting = false; 
    private SegmentsDownloaderThread        mSegmentsDownloaderThread;
    private SegmentProcessingThread         mSegmentProcessingThread;
    private MemoryBufferProcessor           mProcessor;
    private Hashtable<String, String> 		mCookies;
    /**
     * Media sequence given to start. It is consulted only on the first reload, to resume just
     * after that segment.
     */
    private int                             mLastPlayedSegmentSequence = -1;
    /**
     * The value -1 means no position has been reported yet. Otherwise getPosition returns this
     * value while the current segment's start stays within one segment duration of it.
     */
    private int							    mLastDVRPositionReturned = -1;
    
    private final Lock mLock = new ReentrantLock();
    
    public SegmentsDownloader(MemoryBufferProcessor processor, String variantUrl, Hashtable<String, String> cookies) {
    	mPlaylist = new PlayListParser();
        mPlaylistUrl = variantUrl;
        mCookies = cookies;
        mProcessor = processor;
        mSegmentsDownloaderThread = new SegmentsDownloaderThread(this);
        mSegmentProcessingThread = new SegmentProcessingThread(this);
    }
    
    /**
     * Both values must be set before the threads run, because the first reload reads the sequence.
     * In unit-testing mode no thread starts, so tests drive reloads by hand.
     */
    public void start(int lastPlayedItemMediaSequence, int dvrPosition) {
    	mLastPlayedSegmentSequence = lastPlayedItemMediaSequence;
    	mLastDVRPositionReturned = dvrPosition;
    	if (!mCreateForUnitTesting) {
	        mSegmentsDownloaderThread.start();
	        mSegmentProcessingThread.start();
    	}
    }
    
    public int getStreamDuration() {
    	return mPlaylist.getDuration();
    }
    
    public int getClientBandwidth() {
    	return mSegmentProcessingThread.getClientBandwidth();
    }
    
    public long getNumberOfBytesDownloaded() {
    	return mSegmentProcessingThread.getNumberOfBytesDownloaded() + 
    			mSegmentsDownloaderThread.getNumberOfBytesDownloaded();
    }
    
    /**
     * The downloader thread is stopped and joined before the processing thread. An interrupted
     * join is only logged.
     */
    void stop() {
        try {
        	if (mSegmentsDownloaderThread != null) {
        		LogManager.log(TAG, "Stopping mSegmentsDownloaderThread");
        		mSegmentsDownloaderThread.stopThread();
				mSegmentsDownloaderThread.join();
				LogManager.log(TAG, "The mSegmentsDownloaderThread is stopped");
        	}
        	
        	if (mSegmentProcessingThread != null) {
        		LogManager.log(TAG, "Stopping mSegmentProcessingThread");
        		mSegmentProcessingThread.stopThread();
				mSegmentProcessingThread.join();
				LogManager.log(TAG, "The mSegmentProcessingThread is stopped");
        	}
			
		} catch (InterruptedException e) {
			Log.e(TAG, "stopDownloader: " + e.getMessage());
		}
    }
    
    public int getNumberOfSegmentsInQueue() {
    	// Counts the segments left to hand out. For example, 10 items with the cursor at 7 give 3,
    	// and a cursor of -1 gives 0.
    	return mCurrentSegmentIndex != -1 ? mPlaylist.items().size() -  mCurrentSegmentIndex : 0;
    }
    
    /**
     * Positions are in seconds. For a live stream, a valid position runs from minus the seconds
     * before the live window up to 0, where 0 means the live point. For any other stream, it runs
     * from 0 to the full duration. Out-of-range input returns null without moving the cursor.
     */
    public SeekResult seekTo(int seekPosition) {
    	SeekResult result = null;
    	if (isLive()) {
    		if (seekPosition > 0 || -seekPosition > getSegmentsBeforeLiveDuration()) {
    			Log.e(TAG, "Invalid position: " + seekPosition + ". Segments before live duration: " + getSegmentsBeforeLiveDuration());
    			return result;
            }
    	}
    	else {
    		if (seekPosition < 0 || seekPosition > getStreamDuration()) {
    			Log.e(TAG, "Invalid position: " + seekPosition + ". Stream Duration: " + getStreamDuration());
    			return result;
            }
    	}
    		
    	// The lock keeps a reload from moving the cursor between the lookup and its use.
    	mLock.lock();
    	try {
    		mCurrentSegmentIndex = getSeekingSegmentIndex(seekPosition);
    		
    		// A negative index leaves the cursor at -1, so hasNextMediaSegment is false until the
    		// next reload places it again.
    		if (mCurrentSegmentIndex < 0) {
    			Log.e(TAG, "seekTo failed");
    		}
    		else {
    			result = new SeekResult();
    			MediaSegmentsInfo segmentInfo = mPlaylist.items().get(mCurrentSegmentIndex);
    			result.SegmentUrl = segmentInfo.getUrlKey();
    			result.Offset = mSegmentOffset;
    			// Clearing the held DVR position lets the next getPosition report the new place
    			// instead of smoothing back to the old one.
    			mLastDVRPositionReturned = -1;
    			LogManager.log(TAG, "Seeking position: " + seekPosition + " mCurrentSegmentIndex: " + mCurrentSegmentIndex + " " + result.SegmentUrl);
    		}
    	} finally {
    		mLock.unlock();
    	}
    	
    	return result;
    }
    
    public boolean isLive() {
    	// A stream counts as live only when its playlist is neither complete nor an event
    	// playlist.
    	return !mPlaylist.isComplete() && !mPlaylist.isEvent();
    }
    
    public MediaSegmentsInfo getNextMediaSegment() {
    	MediaSegmentsInfo segmentInfo = null;
    	// The check and the read share one hold of the lock, so a reload can't move the cursor
    	// between them.
    	mLock.lock();
    	try {
    		if (hasNextMediaSegment()) {
    			segmentInfo = mPlaylist.items().get(mCurrentSegmentIndex);
    			// The recorded sequence and URL are what later reloads use to decide where to
    			// continue.
    			mCurrentSegmentIndex++;
    			mLastDownloadedSegmentMediaSequence = segmentInfo.getMediaSequence();
    			mLastDownloadedSegmentUrl = segmentInfo.getUrlKey();
    		}
    	} finally {
    		mLock.unlock();
    	}
    	
    	return segmentInfo;
    }
    
    public boolean hasNextMediaSegment() {
    	mLock.lock();
        try {
        	// This method takes the same reentrant lock, so getNextMediaSegment can call it while
        	// already holding the lock.
        	return mPlaylist != null && mPlaylist.items() != null && mPlaylist.items().size() != 0 && mCurrentSegmentIndex != -1 && mCurrentSegmentIndex < mPlaylist.items().size();
    	} finally {
            mLock.unlock();
        }
    }
    
    public boolean isPlaylistComplete() {
    	return mPlaylist != null && mPlaylist.isComplete();
    }
    
    public boolean reloadPlaylist(String plain) {
    	// Text equal to the current content, ignoring case, is treated as unchanged. The cursor is
    	// left alone and the method returns before taking the lock.
    	if (mPlaylist != null && mPlaylist.getContentData() != null && mPlaylist.getContentData().equalsIgnoreCase(plain)) {
    		mPlaylistChanged = false;
			return true;
    	}
		
		mLock.lock();
	    mPlaylistChanged = true;
	    // Resetting the cursor first means any path that finds no position returns false with the
	    // cursor at -1.
	    mCurrentSegmentIndex = -1;
        try {
        	mPlaylist.load(mPlaylistUrl, plain, mCookies);
        	
            if (mPlaylist.isValid() && mPlaylist.items().size() != 0) {
            	int count = mPlaylist.items().size();
                if (mFirstlyLoaded) {
                	boolean switchToBegin = true;
                	// If the last played sequence is found at index i, playback resumes at i + 1.
                	// When it is the final item of a non-live playlist, the cursor becomes the
                	// count, so the reload succeeds with nothing left to hand out. When it is the
                	// final item of a live playlist, playback falls back to the live edge.
                	if (mLastPlayedSegmentSequence != -1) {//playing switch
                    	for (int i = 0; i < count; i++) {
                            MediaSegmentsInfo segmentInfo = mPlaylist.items().get(i);
                            if (segmentInfo.getMediaSequence() == mLastPlayedSegmentSequence) {
                            	if (i < count - 1) {
                    	    		mCurrentSegmentIndex = i + 1;
                    	    		switchToBegin = false;
                    	    	}
                            	else if (!isLive()){
                            		mCurrentSegmentIndex = i + 1;
                    	    		switchToBegin = false;
                            	}
                            }
                        }
                	}
                	LogManager.log(TAG, "SWITCH TO BEGIN!!!!!!!!!!!!!!");
                	
                	if (switchToBegin) {//switch to begin
                		// On a live start, the cursor goes three segments back from the end: 10
                		// items give index 7, and three or fewer give 0.
                		if (isLive()) {// 3 the last
                			if (count > 3) {
                				mCurrentSegmentIndex = count - 3;
                    		}
                			else {
                				mCurrentSegmentIndex = 0;
                			}
                    	}
                		else {
                			mCurrentSegmentIndex = 0;
                		}
                	}
                    mFirstlyLoaded = false;
                }
                else {
                    // On later reloads with a nonzero playlist media sequence, the cursor goes to
                    // the first segment newer than the last one handed out. For example, a last
                    // sequence of 105 and items 103 to 110 select 106. Otherwise the URL is
                    // matched and the cursor goes to the item after it. No match leaves -1, so the
                    // method returns false.
                    for (int i = 0; i < count; i++) {
                        MediaSegmentsInfo segmentInfo = mPlaylist.items().get(i);
                
                        if (mPlaylist.getMediaSequence() != 0) {
                            
                            if (segmentInfo.getMediaSequence() > mLastDownloadedSegmentMediaSequence) {
                                mCurrentSegmentIndex = i;
                                break;
                            }
                        }
                        else {
                           
                            if (segmentInfo.getUrlKey().equalsIgnoreCase(mLastDownloadedSegmentUrl)) {
                                mCurrentSegmentIndex = i + 1;
                                break;
                            }
                        }
                    }
                }  
                
                if (mCurrentSegmentIndex != -1) {
                    return true;
                }
                else {
                	LogManager.log(TAG, "Invalid playback");
                }
            }
        } finally {
            mLock.unlock();
        }
        
        return false;
    }
    
    public boolean isPlaylistChanged() {
        return mPlaylistChanged;
    }
    
    public Hashtable<String, String> getCookies() {
    	return mCookies;
    }
    
    public String getPlaylistPath() {
    	return mPlaylistUrl;
    }
    
    public int getLastSegmentDuration() {
    	// Assumes at least one item, which holds after a successful reload.
    	return mPlaylist.items().get(mPlaylist.items().size() - 1).getDuration();
    }
    
    public MemoryBufferProcessor getBufferProcessor() {
    	return mProcessor;
    }
    
    public PositionResult getPosition(String currentSegment, int currentTimeInSegment) {
    	mLock.lock();
    	PositionResult result = new PositionResult();
    	try {
    		int position = 0;
    		int duration = 0;
    		boolean noCurrentSegmentAlive = true;
    		// Adds up the durations of the items before currentSegment to get the start of that
    		// segment in seconds.
    		for (MediaSegmentsInfo segmentInfo : mPlaylist.items()) {
    			if (segmentInfo.getUrlKey().equalsIgnoreCase(currentSegment)) {
    				noCurrentSegmentAlive = false;
    				duration = segmentInfo.getDuration();
    				break;
    			}
    			
    			position += segmentInfo.getDuration(); 
    		}
    		
    		Date now;
    		if (mCreateForUnitTesting) 
    			now = TEST_DATE;
    		else 
    			now = new Date();
    		
    		if (!noCurrentSegmentAlive) {
    			if (mLastDVRPositionReturned == -1) {
    				mLastDVRPositionReturned = position;
    			}
    			
    			// Smooths the reported position. With a held value of 60 and a 6 s segment, a new
    			// start of 66 differs by exactly 6, so 60 is reported again, while 72 replaces the
    			// held value.
    			if (Math.abs(mLastDVRPositionReturned - position) > duration) {
    				mLastDVRPositionReturned = position;
    			}
    			else {
    				position = mLastDVRPositionReturned;
    			}

    			result.setPositionInDVR(position);
    			if (isLive()) {
    				// The date is the current time minus the seconds from this position to the
    				// start of the live window. For example, a window start of 100 and a position
    				// of 94 give now minus 6000 ms. A position past that start reports now.
    				int betweenHeadAndLive = getSegmentsBeforeLiveDuration() - position;
    				if (betweenHeadAndLive < 0) {
    					betweenHeadAndLive = 0;
    				} else {
    					betweenHeadAndLive = betweenHeadAndLive * 1000;
    				}
    				result.setPositionAsDate(new Date(now.getTime() - betweenHeadAndLive));
    			} else {
    				result.setPositionAsDate(now);
    			}
    		}
    		else {//no currentSegment in list
    			if (isLive()) {
    				// If the segment is no longer listed, the date for a live stream is taken at
    				// the start of the live window.
    				result.setPositionAsDate(new Date(now.getTime() - (getSegmentsBeforeLiveDuration() * 1000)));
    			} else {
    				result.setPositionAsDate(now);
    			}
    		}
    	}finally {
    		mLock.unlock();
    	}
    	return result;
    }
    
    public void setCreateForUnitTesting() {
    	mCreateForUnitTesting = true;
    }
	
	/**
	 * Walks the item durations, adding to the offset until a segment spans the target. For
	 * durations 6, 6 and 6 and a target of 13, the offset goes 0, 6, 12, and index 2 is chosen
	 * with an offset of 12. A target beyond the end returns -1. The lock is reentrant, so taking
	 * it again inside seekTo is allowed.
	 */
	private int getSeekingSegmentIndex(int seekPosition) {
		int segmentIndex = -1;
		
		if (mPlaylist.items().size() == 0)
			segmentIndex = -1;
		else{
			mSegmentOffset = 0;
			mLock.lock();
	        try {
		    	if (isLive()) {
		    		// A live seek to 0 starts three segments from the end, with the offset at the
		    		// start of the live window.
		    		if (seekPosition == 0) {//live
		    			mSegmentOffset = getSegmentsBeforeLiveDuration();
		    			segmentIndex = mPlaylist.items().size();
		    			if (segmentIndex > 2) {
		    				return segmentIndex - 3;
		    			}
		    			else {
		    				return 0;
		    			}
		        	}
		    		else
		    			seekPosition += getSegmentsBeforeLiveDuration();
		    	}
		    	
		    	int segments_count = mPlaylist.items().size();
		    	for (int index = 0; index < segments_count; index++) {
	    			MediaSegmentsInfo segment = mPlaylist.items().get(index); 
	    			int segmentDuration = segment.getDuration();
	    			if ((mSegmentOffset + segmentDuration) > seekPosition) {
	    				segmentIndex = index;
	    				Log.e(TAG, "seekTo segment: " +  segmentIndex);
	    				break;
	    			}
	    			else {
	    				mSegmentOffset += segmentDuration;
	    			}
	    		}
	        } finally {
	        	mLock.unlock();
	        }
	    	
		}
    	
    	return segmentIndex;
	}
	
	/**
	 * Returns -1 when no listed segment matches the URL, ignoring case.
	 */
	public int getMediaSequenceForSegment(String segmentUrl) {
		mLock.lock();
	    try {
			for (MediaSegmentsInfo segmentInfo : mPlaylist.items()) {
				if (segmentInfo.getUrlKey().equalsIgnoreCase(segmentUrl))
					return segmentInfo.getMediaSequence();
			}
		} finally{
			mLock.unlock();
		}
		
		return -1;
	}
	
	/**
	 * Returns the playlist duration minus the durations of its last three items, or minus every
	 * item when there are three or fewer. For example, a 60 s playlist ending in three 6 s
	 * segments gives 42.
	 */
	public int getSegmentsBeforeLiveDuration() {
		int segmentsBeforeLiveIndex = mPlaylist.items().size();
		if (segmentsBeforeLiveIndex > 2) {
			segmentsBeforeLiveIndex -= 3;
		}
		else
			segmentsBeforeLiveIndex = 0;
		
		int secondsAfterSegmentsBeforeLive = 0;
		for (int i = segmentsBeforeLiveIndex; i < mPlaylist.items().size(); i++) {
			MediaSegmentsInfo segmentInfo = mPlaylist.items().get(i);
			secondsAfterSegmentsBeforeLive += segmentInfo.getDuration();
		}
		return mPlaylist.getDuration() - secondsAfterSegmentsBeforeLive;
	}
}
