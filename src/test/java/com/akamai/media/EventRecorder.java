/*
 * Test listener that appends plain event codes to events, and extended events as id:value1:value2
 * strings to extended; copy-on-write lists let a test read or clear them while other threads add.
 */
package com.akamai.media;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the player events it gets, in order.
 */
public class EventRecorder implements IPlayerEventsListener {
	public final List<Integer> events = new CopyOnWriteArrayList<Integer>();
	public final List<String> extended = new CopyOnWriteArrayList<String>();

	public void onPlayerEvent(int value) {
		events.add(value);
	}

	public void onPlayerExtendedEvent(int id, int value1, int value2) {
		extended.add(id + ":" + value1 + ":" + value2);
	}
}
