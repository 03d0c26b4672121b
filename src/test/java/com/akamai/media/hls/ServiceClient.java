/*
 * Creates the HLS service under Robolectric and talks to it through two Messengers. to wraps the
 * binder from onBind, and from wraps a main-looper handler that copies each reply into answers.
 * Every send names from as replyTo and runs the main looper, and await polls answers while
 * advancing the looper clock. The constructor registers the client first, so replies have
 * somewhere to go.
 */
package com.akamai.media.hls;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;

/**
 * A client bound to AkamaiHLSService through its Messenger, as a player binds it.
 */
public class ServiceClient {
	public final AkamaiHLSService service = Robolectric.buildService(AkamaiHLSService.class).create().get();
	/**
	 * Copy-on-write so await can iterate while the handler adds, and a test can clear it between
	 * steps.
	 */
	public final List<Message> answers = new CopyOnWriteArrayList<Message>();
	private final Messenger to = new Messenger(service.onBind(new Intent()));
	private final Messenger from = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Copied, as the looper recycles msg once handleMessage returns.
			answers.add(Message.obtain(msg));
		}
	});

	public ServiceClient() throws Exception {
		send(AkamaiHLSService.MSG_REGISTER_CLIENT, 0, null);
	}

	public void send(int what, int arg1, Bundle data) throws Exception {
		// arg2 is always 0.
		Message msg = Message.obtain(null, what, arg1, 0);
		msg.replyTo = from;
		if (data != null)
			msg.setData(data);
		to.send(msg);
		// Runs everything queued on the main looper before returning.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public void loadMainPlaylist(String url) throws Exception {
		Bundle data = new Bundle();
		data.putString(AkamaiHLSService.HSL_SERVER_URL_KEY, url);
		send(AkamaiHLSService.MSG_LOAD_MAIN_PLAYLIST, 0, data);
	}

	/**
	 * The first answer of that kind, waiting up to 20 s; each wait lets a second pass on the clock.
	 */
	public Message await(int what) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			// The first match wins, so older answers of the same kind hide newer ones until the
			// list is cleared.
			for (Message answer : answers) {
				if (answer.what == what)
					return answer;
			}
			// Advances the looper clock by 100 ms, running delayed messages that fall due; the
			// real sleep lets the service's own threads progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		throw new AssertionError("no answer " + what + " in " + answers);
	}
}
