// Stand-in for the in-app billing store, which can't be had here.
package com.landato.liveplus.store;

public class IabResult {
	private final boolean success;
	private final String message;

	public IabResult(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	public boolean isFailure() {
		return !success;
	}

	@Override
	public String toString() {
		return (success ? "Success: " : "Failure: ") + message;
	}
}
