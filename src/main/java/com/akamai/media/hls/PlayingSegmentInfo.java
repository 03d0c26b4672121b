/*
 * Holds a path string and an integer offset; it has no methods.
 */
package com.akamai.media.hls;

public class PlayingSegmentInfo {
    protected String path;
    protected int offset;
}
