// Stand-in for the in-app billing store, which can't be had here.
package com.landato.liveplus.store;

public class IabException extends Exception {
	public IabException(String message) {
		super(message);
	}
}
