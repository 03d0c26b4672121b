/*
 * Runs the example activity once under Robolectric against the HLS fixture's main playlist, from
 * creation to destruction, with no assertions.
 */
package com.akamai.media.example;

import android.content.Intent;

import com.akamai.media.PlayerTestRunner;
import com.akamai.media.hls.HlsFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the player example (not a test) in Robolectric with the stand-in stream served.
 */
@RunWith(PlayerTestRunner.class)
public class PlayerExample {

	@Test
	public void run() throws Exception {
		// Constructed only for its effect of serving the fixture stream; the instance is not kept.
		new HlsFixture();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerExampleActivity.class)
				.putExtra(PlayerExampleActivity.EXTRA_URL, HlsFixture.HOST + "main.m3u8");
		// setup() takes the activity through create, start and resume before destroy() ends it.
		Robolectric.buildActivity(PlayerExampleActivity.class, intent).setup().destroy();
	}
}
