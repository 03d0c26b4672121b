// Stand-in for the player's licence server check, which can't be had here: it refuses every
// licence.
package com.akamai.utils;

import android.content.Context;

import java.util.Date;

public class LicenseManager {

	public LicenseManager(Context context) {
	}

	public boolean checkLicense(String license) {
		return false;
	}

	public String getLicensePackageName() {
		return null;
	}

	public Date getLicenseExpirationDate() {
		return null;
	}
}
