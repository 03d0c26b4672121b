/*
 * Builds a container in an activity and checks which player view each mode installs as its only
 * child, and that the player fills a 400 by 300 layout.
 */
package com.akamai.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View.MeasureSpec;

import com.akamai.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * Job P1: the container picks the player and sizes it.
 */
@RunWith(PlayerTestRunner.class)
public class VideoPlayerContainerTest {

	@Test
	public void modesAndTheSizedPlayer() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		VideoPlayerContainer container = new VideoPlayerContainer(host, Robolectric.buildAttributeSet().build());
		// With empty attributes, the mode starts as software.
		assertEquals(VideoPlayerContainer.MODE_SOFTWARE, container.getMode());
		assertTrue(container.getVideoPlayer() instanceof VideoPlayerViewSoftware);
		assertSame(container.getVideoPlayer(), container.getChildAt(0));

		container.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
		container.layout(0, 0, 400, 300);
		assertEquals(400, container.getChildAt(0).getWidth());
		assertEquals(300, container.getChildAt(0).getHeight());
		assertEquals(0, container.getChildAt(0).getLeft());

		// Switching mode replaces the player instead of adding a second child.
		container.setMode(VideoPlayerContainer.MODE_HARDWARE);
		assertEquals(1, container.getChildCount());
		assertTrue(container.getVideoPlayer() instanceof VideoPlayerViewHardware);
		container.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
		container.layout(0, 0, 400, 300);
		assertEquals(400, container.getChildAt(0).getWidth());

		container.setMode(VideoPlayerContainer.MODE_AUTOMATIC);
		// Automatic mode resolves to software only with more than 1300 BogoMIPS and more than one
		// core, and to hardware otherwise; the test repeats that rule, so the expected mode
		// depends on the machine running it.
		boolean strongCpu = Utils.getCPUBogoMips() > 1300 && Utils.getCPUCores() > 1;
		assertEquals(strongCpu ? VideoPlayerContainer.MODE_SOFTWARE : VideoPlayerContainer.MODE_HARDWARE, container.getMode());
		assertTrue(container.getVideoPlayer() instanceof VideoPlayerView);
		assertEquals(1, container.getChildCount());

		int mode = container.getMode();
		// Native mode removes the player view altogether; switching back installs a player view as
		// the only child again.
		container.setMode(VideoPlayerContainer.MODE_NATIVE);
		assertEquals(0, container.getChildCount());
		container.setMode(mode);
		assertEquals(1, container.getChildCount());
		assertSame(container.getVideoPlayer(), container.getChildAt(0));
	}
}
