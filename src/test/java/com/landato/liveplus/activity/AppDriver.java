/*
 * Drives the app as a user would, under Robolectric. start brings up StandInServer, sets the
 * network to wifi and launches MainActivity, then waits for the channel grid. The tap helpers
 * click a row or a view and then run the main looper, so the click's queued work is done when they
 * return. waitFor loops the looper for conditions that depend on background downloads.
 */
package com.landato.liveplus.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.landato.liveplus.R;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.StandInServer;

/**
 * Starts the launcher activity against the stand-in server and taps through it as a user does.
 */
public class AppDriver {

	/**
	 * Set by start; the instance helpers need it.
	 */
	public MainActivity activity;

	/**
	 * Starts on wifi; a test switches to mobile data with setMobileData.
	 */
	public AppDriver start() throws Exception {
		// Started before the activity, which loads its channels at setup.
		StandInServer.start();
		// Mobile data off, so the app sees wifi.
		setMobileData(false);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// At least four channel rows must be laid out.
		waitFor(() -> grid() != null && grid().getChildCount() >= 4);
		return this;
	}

	public static void setMobileData(boolean mobile) {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.DetailedState state = mobile ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
		// The detailed and the coarse state are set to agree.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(state,
				ConnectivityManager.TYPE_MOBILE, 0, true, mobile ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	/**
	 * Runs the main looper until the condition holds, for 20 seconds at most.
	 */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Idles before each check so work posted by background threads is run first.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			// The condition is always tested at least once, even after the deadline.
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}

	/**
	 * Waits until every row of the grid shows its downloaded image.
	 */
	public static void waitForImages(AdapterView<?> grid) throws InterruptedException {
		waitFor(() -> {
			// Only laid-out children are counted, so rows off screen are not checked.
			for (int i = 0; i < grid.getChildCount(); i++) {
				if (((ImageView) grid.getChildAt(i).findViewById(R.id.detail_slate)).getDrawable() == null)
					return false;
			}
			return true;
		});
	}

	public AdapterView<?> grid() {
		return (AdapterView<?>) activity.findViewById(R.id.grid_view);
	}

	public void tap(AdapterView<?> adapterView, int position) {
		// The row id comes from the adapter, as a real click would report it.
		adapterView.performItemClick(adapterView.getChildAt(position), position, adapterView.getItemIdAtPosition(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	public void tap(int viewId) {
		activity.findViewById(viewId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static Dialog dialog() {
		// The most recent dialog shown, even an earlier one if nothing new has appeared.
		return ShadowDialog.getLatestDialog();
	}

	public boolean visible(int viewId) {
		// INVISIBLE and GONE both count as not visible; a missing view throws.
		return activity.findViewById(viewId).getVisibility() == View.VISIBLE;
	}
}
