/*
 * Loads an HLS playlist over HTTP, parses it with PlayListParser and returns its variants as
 * VariantItem values; start then builds a SegmentsDownloader for the variant whose bandwidth
 * matches, feeding the shared MemoryBufferProcessor. The parser and cookies filled by
 * loadMainPlaylist are the state start relies on, so a successful loadMainPlaylist has to come
 * first. The query methods delegate to the current downloader and fall back to 0, false, null or
 * -1 when there is none.
 */
package com.akamai.media.hls;

import android.util.Log;

import com.akamai.utils.LogManager;

import java.util.ArrayList;
import java.util.Hashtable;

public class HlsClient
{
	static final private String 	TAG	= "Android SDK HW - HlsClient";

	// members
	
	private PlayListParser			mParser 			= null;
	/**
	 * Null until the first successful start and again after stop(true); every getter below tests
	 * it for that reason.
	 */
	private SegmentsDownloader		mSegmentsDownloader = null;
	/**
	 * Cookies set by the main playlist response, handed to the parser and to each new downloader
	 * so that later requests carry them.
	 */
	private Hashtable<String, String>	mCookies			= null;
	private MemoryBufferProcessor	mProcessor;


	
	/**
	 * Constructor gets the processor that will process the downloaded buffers from the player
	 */
	public HlsClient(MemoryBufferProcessor processor){
		mProcessor = processor; 
		// One parser for the client's whole life; each loadMainPlaylist reloads it and start reads
		// its items.
		mParser = new PlayListParser();		
	}
	
	
	/**
	 * load the root play list and retrieve the existing variants
	 */
	public VariantItem[] loadMainPlaylist(String playListPath) {
		
		VariantItem[] result = null;
		
		//********************** load the play list, parse it and return the an array of available variants
		LogManager.log(TAG, "loadMainPlaylist. URL: " + playListPath);

		HttpDownloader loader = new HttpDownloader();
		byte[] b = loader.loadFile(playListPath, null, true);

		if (b == null) {
			Log.e(TAG, "Failed to load " + playListPath);
			// Download failure is reported with error type 0 and the HTTP code, while a parse
			// failure below uses -1 with the parser's code.
			mProcessor.setLastErrorCode(0, loader.getLastHttpResponseCode());
			return result;
		}

		LogManager.log(TAG, "Main play list downloaded");

		// loadFile ran with updateCookies true, so this holds this response's Set-Cookie values,
		// or null if it set none.
		mCookies = loader.getCookies();
		// Decodes with the platform default charset.
		String strPlayList = new String(b);

		mParser.load(playListPath, strPlayList, mCookies);
		if (!mParser.isValid())
		{
			mProcessor.setLastErrorCode(-1,
					mParser.getLastHTTPErrorCode());
		}
		else
		{
			// A media playlist is wrapped as a single variant on its own URL, so the code below
			// handles both playlist kinds the same way.
			if (!mParser.isMasterPlaylist())
			{
				mParser.clearItems();
				mParser.addVariant(playListPath, 1);
			}
	
			ArrayList<MediaSegmentsInfo> infoList = mParser.items();
			
			if (infoList != null)
			{
				// Index i here matches parser item i; start later looks the chosen bandwidth up in
				// that same list.
				result = new VariantItem[infoList.size()];
				for (int i = 0; i < infoList.size(); i++)
				{
					VariantItem variantItem = new VariantItem(infoList.get(i).getBandwidth(), infoList.get(i).getVideoResolutionWidth(), infoList.get(i).getVideoResolutionHeight(),
							infoList.get(i).getVideoCodec(), infoList.get(i).getVideoCodecProfile(), infoList.get(i).getAudioCodec());
					
					result[i] = variantItem;
					infoList.get(i).printInfo();
				}
			}
		}

		return result;
	}
	

	/**
	 * calls start is the SegmentsDownloader to open a new instance and download and process the segments
	 */
	public boolean start(int bandwidth, int segmentForResponse, int dvrWindowOffset) {
		LogManager.log(TAG, "start. Bandwidth: " + bandwidth);

		// Without a valid parse from loadMainPlaylist this returns false.
		if (mParser.isValid())
		{
			ArrayList<MediaSegmentsInfo> infoList = mParser.items();
			MediaSegmentsInfo info;
	
			if (infoList != null)
			{
				for (int i = 0; i < infoList.size(); i++)
				{
					info = infoList.get(i);
					// Only an exact bandwidth match counts and the first such item wins; a value
					// not taken from the returned variants gives false and leaves any running
					// downloader alone.
					if (infoList.get(i).getBandwidth() == bandwidth)
					{
						// The previous downloader stops before a new one starts on the same
						// processor.
						stopDownloader();
						mSegmentsDownloader = new SegmentsDownloader(mProcessor, info.getUrl(), mCookies);
						mSegmentsDownloader.start(segmentForResponse, dvrWindowOffset);
						return true;
					}				
				}
			}
		}
		
		return false;
	}
	
	
	/**
	 * stops the segment download and clean the resources
	 */
	void stop(boolean reset){
		// With reset false the stopped downloader is kept, so the getters still answer from it;
		// reset drops it and the cookies but keeps the parser.
		LogManager.log(TAG, "stop");
		
		stopDownloader();
		if (reset){
			mSegmentsDownloader = null;
			mCookies = null;
		}
	}
	
	
	/**
	 * seeks on the play list a set position in order to start the download again from that point
	 */
	public SeekResult seekTo(int seconds) {
		
		SeekResult result = null;
		
		// Seeking needs a started downloader; before start this returns null.
		if (mSegmentsDownloader != null)
		{
			LogManager.log(TAG, "seekTo:" + seconds);
			result = mSegmentsDownloader.seekTo(seconds);
		}
		return result;
		
	}
	

	/**
	 * Synchronized so that start and stop, which both call it, do not stop the downloader
	 * concurrently.
	 */
	private synchronized void stopDownloader() {
		
		LogManager.log(TAG, "stopDownloaderThread");
		if (mSegmentsDownloader != null)
		{
			mSegmentsDownloader.stop();
		}
	}
	

	public int getDuration() {
		if (mSegmentsDownloader != null)
		{
			return mSegmentsDownloader.getStreamDuration();
		}
		return 0;
	}
	
	
	public int getDVRLength() {
		if (mSegmentsDownloader != null)
		{
			return mSegmentsDownloader.getSegmentsBeforeLiveDuration();
		}
		return 0;
	}


	public int getNumberOfSegmentsInQueue() {
		if (mSegmentsDownloader != null)
		{
			return mSegmentsDownloader.getNumberOfSegmentsInQueue();
		}
		else
		{
			return 0;
		}
	}


	public long getNumberOfBytesDownloaded() {
		if (mSegmentsDownloader != null)
		{
			return mSegmentsDownloader.getNumberOfBytesDownloaded();
		}
		else
		{
			return 0;
		}
	}


	public boolean isLive() {
		if (mSegmentsDownloader != null)
		{
			return mSegmentsDownloader.isLive();
		}
		else
		{
			return false;
		}
	}


	public int getClientBandwidth() {
		if (mSegmentsDownloader != null)
		{
			return mSegmentsDownloader.getClientBandwidth();
		}
		else
		{
			return 0;
		}
	}


    public PositionResult getPosition(String segment, int frag) {
        if (mSegmentsDownloader != null)
        {
            return mSegmentsDownloader.getPosition(segment, frag);
        }
        else
        {
            return null;
        }
    }
    
    /**
     * -1 means no downloader exists yet.
     */
    public int getMediaSequenceForSegment(String segment){
        if (mSegmentsDownloader != null)
        {
            return mSegmentsDownloader.getMediaSequenceForSegment(segment);
        }
        else
        {
            return -1;
        }
    }
}
