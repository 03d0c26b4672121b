/*
 * Callback the HLS client hands to its segment downloader and uses to report load errors.
 */
package com.akamai.media.hls;

//storage callback interface
public interface MemoryBufferProcessor {
		public int getBuffersInQueue();
		public boolean processBuffer(String url, byte[] buffer);
		public boolean forceBufferProcessing();
	    public int getNetsessionMode();
	    public void setLastErrorCode(int errorType, int responseCode);
}
