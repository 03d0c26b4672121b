// Stand-in for the media analytics plugin, which no registry serves.
package com.akamai.android.analytics;

public enum ErrorCodes {
	Stream_Not_Found
}
