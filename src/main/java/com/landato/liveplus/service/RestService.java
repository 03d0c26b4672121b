/*
 * Funnels every GET through one static AsyncHttpClient, first recording the response handler in a
 * bounded list shared by all callers, so each handler stays referenced until 64 newer ones have
 * been added.
 */
package com.landato.liveplus.service;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.LinkedList;

/**
 * One shared asynchronous HTTP client for the feed and the images.
 */
public class RestService {

	/**
	 * The client answers through a weak reference to the handler, and the callers keep none, so
	 * the most recent handlers are held here until their answer has surely been delivered.
	 */
	private static final int HANDLERS_KEPT = 64;

	private static AsyncHttpClient client = new AsyncHttpClient();
	private static LinkedList<AsyncHttpResponseHandler> handlers = new LinkedList<AsyncHttpResponseHandler>();

	public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		// Locked because callers on different threads share the list; adding the 65th handler
		// pushes out the oldest one.
		synchronized (handlers) {
			handlers.addLast(responseHandler);
			if (handlers.size() > HANDLERS_KEPT)
				handlers.removeFirst();
		}
		client.get(url, params, responseHandler);
	}
}
