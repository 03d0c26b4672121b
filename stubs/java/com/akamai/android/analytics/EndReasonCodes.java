// Stand-in for the media analytics plugin, which no registry serves.
package com.akamai.android.analytics;

public enum EndReasonCodes {
	Play_End_Detected, Application_Close
}
