/*
 * Launches the app through AppDriver and waits until the channel grid has bound its rows. It then
 * prints each row's title with a lock mark, draws the whole window into a bitmap and writes it out
 * as a PNG.
 */
package com.landato.liveplus.activity;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.landato.liveplus.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (not a test): runs the launcher activity against the stand-in server, prints
 * the channel grid and saves a screenshot to target/liveplus.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppDriver app = new AppDriver().start();
		// The first row holding a detail_slate view is taken as the sign that the rows are bound;
		// the check relies on that first row existing.
		AppDriver.waitFor(() -> app.grid().getChildAt(0).findViewById(R.id.detail_slate) != null);
		Thread.sleep(500);
		AppDriver.waitFor(() -> true);
		for (int i = 0; i < app.grid().getChildCount(); i++) {
			View row = app.grid().getChildAt(i);
			// A row counts as locked when its play button is showing.
			boolean locked = row.findViewById(R.id.detail_play_button).getVisibility() == View.VISIBLE;
			System.out.println("channel: " + ((TextView) row.findViewById(R.id.grid_item_title)).getText() + (locked ? " [locked]" : ""));
		}
		View screen = app.activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, and ARGB_8888 keeps the alpha channel.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new android.graphics.Canvas(bitmap));
		// The relative path resolves against the working directory, and FileOutputStream throws if
		// target does not exist there.
		File png = new File("target/liveplus.png");
		FileOutputStream out = new FileOutputStream(png);
		// The quality argument of 100 is ignored for PNG, which is lossless.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: " + png.getAbsolutePath());
	}
}
