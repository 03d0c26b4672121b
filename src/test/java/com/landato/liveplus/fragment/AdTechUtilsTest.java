/*
 * Checks three things in turn. First, the AdTechUtils reflection helpers, which read, write and
 * find fields up the class hierarchy. Second, rewwriteRule on a VideoPlayerFSM. Third,
 * AccountUtils.getAccountName choosing among device accounts. The helper rule reads the machine's
 * behaviors map back through the same reflection helper, so each rewrite is checked by running the
 * action actually stored.
 */
package com.landato.liveplus.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.adtech.mobilesdk.publisher.vast.player.VideoEvent;
import com.adtech.mobilesdk.publisher.vast.player.VideoPlayerFSM;
import com.adtech.mobilesdk.publisher.vast.player.VideoState;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Job A13: reflection helpers, state-machine rules and the account name.
 */
@RunWith(RobolectricTestRunner.class)
public class AdTechUtilsTest {

	/**
	 * name is private to Base, so finding it from a Derived instance needs the lookup to climb to
	 * the superclass.
	 */
	static class Base {
		private String name = "base";
	}

	static class Derived extends Base {
	}

	/**
	 * Records which actions ran and in what order; it is cleared with setLength(0) between steps.
	 */
	private final StringBuilder ran = new StringBuilder();

	private Runnable mark(final String s) {
		return new Runnable() {
			public void run() {
				ran.append(s);
			}
		};
	}

	/**
	 * behaviors is taken as a map from state to a map from event to Runnable. A state with no
	 * entry gives null here and a NullPointerException on the second get.
	 */
	private Runnable rule(VideoPlayerFSM fsm, VideoState state, VideoEvent event) {
		Map<?, ?> behaviors = (Map<?, ?>) AdTechUtils.getFieldValue(fsm, "behaviors");
		return ((Map<?, Runnable>) behaviors.get(state)).get(event);
	}

	@Test
	public void fieldsAreFoundUpTheHierarchy() {
		Derived d = new Derived();
		assertEquals("base", AdTechUtils.getFieldValue(d, "name"));
		AdTechUtils.setFieldValue(d, "name", "changed");
		assertEquals("changed", AdTechUtils.getFieldValue(d, "name"));
		assertEquals(Base.class, AdTechUtils.getField(d, "name").getDeclaringClass());
		// A missing field gives null rather than an exception, both for the value and for the
		// Field.
		assertNull(AdTechUtils.getFieldValue(d, "missing"));
		assertNull(AdTechUtils.getField(d, "missing"));
	}

	@Test
	public void ruleIsChainedOrOverwritten() {
		VideoPlayerFSM fsm = new VideoPlayerFSM();
		AdTechUtils.rewwriteRule(fsm, VideoState.PLAYING, VideoEvent.PAUSE, VideoState.PAUSED, mark("first"), false);
		rule(fsm, VideoState.PLAYING, VideoEvent.PAUSE).run();
		assertEquals("first", ran.toString());

		ran.setLength(0);
		AdTechUtils.rewwriteRule(fsm, VideoState.PLAYING, VideoEvent.PAUSE, VideoState.PAUSED, mark("+second"), false);
		rule(fsm, VideoState.PLAYING, VideoEvent.PAUSE).run();
		// With false, the new action is chained after the existing one, so both run, the earlier
		// first.
		assertEquals("first+second", ran.toString());

		ran.setLength(0);
		AdTechUtils.rewwriteRule(fsm, VideoState.PLAYING, VideoEvent.PAUSE, VideoState.PAUSED, mark("only"), true);
		rule(fsm, VideoState.PLAYING, VideoEvent.PAUSE).run();
		// With true, the whole earlier chain is replaced by the new action.
		assertEquals("only", ran.toString());

		ran.setLength(0);
		AdTechUtils.rewwriteRule(fsm, VideoState.PLAYING, VideoEvent.COMPLETE, VideoState.COMPLETED, mark("new event"), false);
		rule(fsm, VideoState.PLAYING, VideoEvent.COMPLETE).run();
		// A state and event pair with no rule yet simply gets the action on its own.
		assertEquals("new event", ran.toString());
	}

	@Test
	public void accountNamePrefersGoogleAccounts() {
		AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
		// No accounts at all gives null.
		assertNull(AccountUtils.getAccountName(accounts));
		Shadows.shadowOf(accounts).addAccount(new Account("other@example.com", "com.example"));
		assertEquals("other@example.com", AccountUtils.getAccountName(accounts));
		Shadows.shadowOf(accounts).addAccount(new Account("me@example.com", "com.google"));
		// The Google account wins although it was added second.
		assertEquals("me@example.com", AccountUtils.getAccountName(accounts));
	}
}
