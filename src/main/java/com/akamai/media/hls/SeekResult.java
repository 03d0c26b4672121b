package com.akamai.media.hls;

/**
 * Seek target: a segment URL and an offset into it.
 */
public class SeekResult {
    public String SegmentUrl;       // url of segment to which perform seek
    public int Offset;                      // start of that segment, in seconds
}
