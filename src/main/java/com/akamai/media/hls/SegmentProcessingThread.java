/*
 * Runs as a background worker that takes media segments from a SegmentsDownloader, downloads each
 * with its own HttpDownloader, decrypts it with AES when the segment carries a key, and passes the
 * bytes to the downloader's MemoryBufferProcessor. The loop waits while no segment is available or
 * the processor's queue is full. It tries each download several times, falling back from the local
 * netsession URL to the direct URL when that mode is only allowed. run() returns when stopThread()
 * is called, a segment cannot be downloaded or decrypted, or the processor refuses a buffer.
 */
package com.akamai.media.hls;

import com.akamai.media.VideoPlayerView;
import com.akamai.utils.LogManager;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SegmentProcessingThread extends Thread {
	
	private final static String TAG = "Android SDK HW - SegmentProcessingThread";
	
	/**
	 * volatile because stopThread() is called from another thread while run() checks the flag
	 * between and after blocking steps.
	 */
	private volatile boolean mStop;
	private SegmentsDownloader mSegmentsDownloader;
	private HttpDownloader mHttpLoader;

    /**
     * Bytes fetched over the network, counted before decryption and reset at the start of run().
     */
    private long mNumberOfBytesDownloaded;
	
	final private int MAX_DOWNLOAD_RETRIES = 10;
	/**
	 * Downloads pause once the processor holds this many queued buffers, unless it asks for forced
	 * processing.
	 */
	final private int MAX_SEGMENTS_IN_QUEUE = 8;

	private String NETSESSION_URL_FORMAT =  "http://127.0.0.1:9421/api?function=serveFile&url=%s";
	/**
	 * Cleared by the first failed download in NETSESSION_MODE_ALLOWED and set again at each run().
	 */
	private boolean mNetsessionInterfaceWorking = true;

	public SegmentProcessingThread(SegmentsDownloader loader) {
		mSegmentsDownloader = loader;
		mHttpLoader = new HttpDownloader();
	}

	public void stopThread() {
		mStop = true;
		// Aborts a download in progress so run() need not wait for it to finish.
		mHttpLoader.cancelDownload();
	}

    public long getNumberOfBytesDownloaded() {
        return mNumberOfBytesDownloaded;
    }
	
	// thread running method	
	@Override
	public void run() {
		super.run();

		String sSegmentUrl;
		MediaSegmentsInfo mediaSegment;
		byte[] segmentData;
		int iRetries;
		MemoryBufferProcessor bufferProcessor;
		boolean bNoNextSegment;
		int iMode;

        LogManager.log(TAG, "Running Segment Processing Thread: " + mStop);
		
		bufferProcessor = mSegmentsDownloader.getBufferProcessor();
        mNumberOfBytesDownloaded = 0;
        mNetsessionInterfaceWorking = true;
		while (!mStop) {

			try {
				bNoNextSegment = !mSegmentsDownloader.hasNextMediaSegment();
				
				// Polls every 200 ms until a segment is available and the queue has room.
				if (bNoNextSegment || (bufferProcessor.getBuffersInQueue() >= MAX_SEGMENTS_IN_QUEUE && !bufferProcessor.forceBufferProcessing())) { 
					sleep(200);
					continue;
				}

				mediaSegment = mSegmentsDownloader.getNextMediaSegment();

				if (mediaSegment != null) {
					iRetries = 0;
					segmentData = null;

					iMode = mSegmentsDownloader.getBufferProcessor().getNetsessionMode();
					// Cookies are read again for each segment, so changes made through the
					// SegmentsDownloader apply to the next download.
					mHttpLoader.setCookies(mSegmentsDownloader.getCookies());

					// NETSESSION_MODE_REQUIRED always uses the netsession interface,
					// NETSESSION_MODE_ALLOWED only while it works
					if (iMode == VideoPlayerView.NETSESSION_MODE_REQUIRED || iMode == VideoPlayerView.NETSESSION_MODE_ALLOWED && mNetsessionInterfaceWorking) {
						sSegmentUrl = String.format(NETSESSION_URL_FORMAT, mediaSegment.getUrl());
					}
					else {
						sSegmentUrl = mediaSegment.getUrl();
					}

					// Up to 10 attempts, 200 ms apart, each passing the segment's range header, if
					// any.
					while(iRetries < MAX_DOWNLOAD_RETRIES && !mStop) {
						LogManager.log(TAG, "Downloading: " + sSegmentUrl);

						segmentData = mHttpLoader.loadFile(sSegmentUrl, mediaSegment.getRangeHeader(), false);
						// A stop during the blocking download ends the thread at once, without
						// recording an error code.
						if (mStop) {
							return;
						}
						if (segmentData != null) {
							break;
						}
						iRetries++;
						LogManager.error(TAG, "Failed to load media segment: " + mediaSegment.getUrlKey() + " (" + sSegmentUrl + "). Number of retries: " + iRetries);

						// In NETSESSION_MODE_ALLOWED the first failure switches to direct URLs for the
						// rest of this run.
						if (iMode == VideoPlayerView.NETSESSION_MODE_ALLOWED && mNetsessionInterfaceWorking) {
							LogManager.log(TAG, "There was an error while using the netsession interface");
							mNetsessionInterfaceWorking = false;
							sSegmentUrl = mediaSegment.getUrl();
						}

						sleep(200);     // sleep for 200ms
					}

					if (mStop) {
						return;
					}
					
					if (segmentData == null) {
						LogManager.error(TAG, "Failed to load media segment: " + mediaSegment.getUrlKey());
						// Records the HTTP code of the last attempt on the processor before the
						// thread ends.
						bufferProcessor.setLastErrorCode(0, mHttpLoader.getLastHttpResponseCode());
						return;
					}

                    // Update number of bytes downloaded
                    mNumberOfBytesDownloaded += segmentData.length;

					byte[] result;
					// Segments with no KeyInfo are handed over exactly as downloaded.
					if (mediaSegment.getKeyInfo() != null) {
						result = decryptSegment(mediaSegment, segmentData);
						if (result == null) {
							LogManager.error(TAG, "Failed to decrypt media segment: " + mediaSegment.getUrlKey());
							return;
						}
					}
					else {
						result = segmentData;
					}

					LogManager.log(TAG, "Processing... " + mediaSegment.getUrl());

					// A false result from processBuffer ends the thread.
					if (!bufferProcessor.processBuffer(mediaSegment.getUrlKey(), result)) {
                        LogManager.log(TAG, "Returning...");
						return;
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
        LogManager.log(TAG, "Returning");
	}

	/**
	 * When the key tag had no IV, the IV is 16 bytes, zero except the last four, which hold the
	 * media sequence big-endian: sequence 258 gives iv[14] = 1 and iv[15] = 2. Decrypts with
	 * AES-CBC and PKCS7 padding using the key file's bytes as the key. Any failure is logged and
	 * null is returned, which ends run().
	 */
	private byte[] decryptSegment(MediaSegmentsInfo item, byte[] segmentData) {
		
		byte[] result = null;
		KeyInfo keyInfo = item.getKeyInfo();
		byte[] iv = keyInfo.getIV();
		
		if (iv == null) {
			iv = new byte[16];
			int sq = item.getMediaSequence();
			
			// Fill only least 4 bytes
			iv[12] = (byte)(sq >>> 24);
			iv[13] = (byte)(sq >>> 16);
			iv[14] = (byte)(sq >>> 8);
			iv[15] = (byte)sq;
		}
		
		      
		Cipher cipher;
		try {
			cipher = Cipher.getInstance("AES/CBC/PKCS7PADDING");
			SecretKey key = new SecretKeySpec(keyInfo.getKeyData(), "AES");
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
			result = cipher.doFinal(segmentData);
		} catch (NoSuchPaddingException e) {
			LogManager.error(TAG, e.getLocalizedMessage());	
		} catch (NoSuchAlgorithmException e) {
			LogManager.error(TAG, e.getLocalizedMessage());	
		} catch (InvalidKeyException e) {
			LogManager.error(TAG, e.getLocalizedMessage());	
		} catch (InvalidAlgorithmParameterException e) {
			LogManager.error(TAG, e.getLocalizedMessage());	
		} catch (BadPaddingException e) {
			LogManager.error(TAG, e.getLocalizedMessage());	
		} catch (IllegalBlockSizeException e) {
			LogManager.error(TAG, e.getLocalizedMessage());	
			e.printStackTrace();
		}

		return result;
	}

    // Returns bandwidth measured by the HTTP loader
    public int getClientBandwidth() {
        return mHttpLoader.getBandwidth();
    }
}
