/*
 * Covers the app through MainActivity with taps only. setUp adds a device account and starts the
 * app through AppDriver. Each test then taps channel or item rows by position, and the row
 * constants follow the order the server lists them in. Purchases are declined until a test calls
 * IabHelper.approvePurchases(true), and tearDown resets that shared switch. openChannel and
 * openDetail share one path: tap a channel, dismiss the interstitial ad, wait for the items.
 */
package com.landato.liveplus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;

import com.adtech.mobilesdk.publisher.vast.AdtechVideoView;
import com.landato.liveplus.R;
import com.landato.liveplus.dto.ItemDTO;
import com.landato.liveplus.fragment.AdTechUtils;
import com.landato.liveplus.service.LandatoService;
import com.landato.liveplus.store.IabHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import roboguice.RoboGuice;
import stubs.StandInServer;

/**
 * Jobs A1 to A9 through the launcher activity, tapped as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Rows of the channel grid.
	 */
	private static final int NEWS = 0, PREMIUM = 1, EUROPE = 2;
	/**
	 * Rows of the News channel's items.
	 */
	private static final int MORNING = 0, EVENING = 1, LIVE = 2, CONCERT = 3, BACKSTAGE = 4;

	private AppDriver app;

	@Before
	public void setUp() throws Exception {
		AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
		// Added before start, so the account exists when the activity first looks.
		shadowOf(accounts).addAccount(new Account("viewer@example.com", "com.google"));
		app = new AppDriver().start();
	}

	@After
	public void tearDown() {
		// Static state that would otherwise carry over into the next test.
		IabHelper.approvePurchases(false);
	}

	private String title(View row) {
		return ((TextView) row.findViewById(R.id.grid_item_title)).getText().toString();
	}

	private boolean locked(View row) {
		// A row counts as locked while its play button overlay is visible.
		return row.findViewById(R.id.detail_play_button).getVisibility() == View.VISIBLE;
	}

	private String text(int id) {
		return ((TextView) app.activity.findViewById(id)).getText().toString();
	}

	private AlertDialog alert() {
		return (AlertDialog) AppDriver.dialog();
	}

	private void press(int button) {
		alert().getButton(button).performClick();
		// Runs the click's queued effects before the test checks them.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Taps a channel, then the ad, and waits for the channel's items. */
	private AdapterView<?> openChannel(int channel, int itemsViewId) throws Exception {
		app.tap(app.grid(), channel);
		// Each channel opens an interstitial first; tapping it moves on to the items.
		assertNotNull(app.activity.findViewById(R.id.ad_interstitial));
		app.tap(R.id.ad_interstitial);
		// The items view appears after downloads, so the wait checks both that it exists and that
		// it has rows. On large screens the view is detail_strips instead of grid_view.
		AppDriver.waitFor(() -> app.activity.findViewById(itemsViewId) != null
				&& ((AdapterView<?>) app.activity.findViewById(itemsViewId)).getChildCount() > 0);
		return (AdapterView<?>) app.activity.findViewById(itemsViewId);
	}

	private void openDetail(int item) throws Exception {
		// Items always come from the News channel.
		AdapterView<?> items = openChannel(NEWS, R.id.grid_view);
		app.tap(items, item);
		AppDriver.waitFor(() -> app.activity.findViewById(R.id.detail_title) != null);
	}

	@Test
	public void startShowsTheChannelGrid() throws Exception {
		// Images are awaited first so the rows are fully bound.
		AppDriver.waitForImages(app.grid());
		assertEquals("News", title(app.grid().getChildAt(NEWS)));
		assertEquals("Premium", title(app.grid().getChildAt(PREMIUM)));
		// Premium is locked and News is open.
		assertTrue(locked(app.grid().getChildAt(PREMIUM)));
		assertFalse(locked(app.grid().getChildAt(NEWS)));
		ImageView image = (ImageView) app.grid().getChildAt(NEWS).findViewById(R.id.detail_slate);
		assertNotNull(image.getDrawable());
	}

	@Test
	public void channelWithoutRightIsDenied() {
		app.tap(app.grid(), EUROPE);
		// Europe has no right: only a dialog appears, and the grid stays.
		assertEquals("Access Denied", shadowOf(alert()).getTitle());
		assertNotNull(app.activity.findViewById(R.id.grid_view));
	}

	@Test
	public void paidChannelAsksToBuyAndUnlocksWhenBought() throws Exception {
		AppDriver.waitForImages(app.grid());
		app.tap(app.grid(), PREMIUM);
		assertEquals("Premium channel", shadowOf(alert()).getTitle());
		assertTrue(shadowOf(alert()).getMessage().toString().endsWith("The price is 4.99 EUR"));
		// Purchases are still declined here, so confirming leaves Premium locked.
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(locked(app.grid().getChildAt(PREMIUM)));

		IabHelper.approvePurchases(true);
		app.tap(app.grid(), PREMIUM);
		press(DialogInterface.BUTTON_POSITIVE);
		// The unlock follows the approved purchase asynchronously, hence the wait.
		AppDriver.waitFor(() -> !locked(app.grid().getChildAt(PREMIUM)));
		app.tap(app.grid(), PREMIUM);
		// An unlocked paid channel now opens through its ad, like News.
		assertNotNull(app.activity.findViewById(R.id.ad_interstitial));
	}

	@Test
	public void adThenItemsGridThenDetail() throws Exception {
		AdapterView<?> items = openChannel(NEWS, R.id.grid_view);
		AppDriver.waitForImages(items);
		// getCount counts the adapter's items, not only the laid-out rows.
		assertEquals(5, items.getCount());
		assertEquals("Morning news", title(items.getChildAt(MORNING)));
		assertTrue(locked(items.getChildAt(CONCERT)));
		assertFalse(locked(items.getChildAt(MORNING)));

		app.tap(items, MORNING);
		AppDriver.waitFor(() -> app.activity.findViewById(R.id.detail_title) != null);
		assertEquals("Morning news", text(R.id.detail_title));
		assertEquals("About Morning news", text(R.id.detail_subtitle));
		assertEquals("Morning news: the whole story.", text(R.id.detail_body));
		// The availability line names the country the server reports.
		assertEquals("Video available in your country (US)", text(R.id.detail_available));
		assertTrue(app.visible(R.id.detail_play));
		assertFalse(app.visible(R.id.detail_buy));
		assertEquals("Website", text(R.id.detail_url1));
		assertEquals("Tickets", text(R.id.detail_url4));

		// Back returns to the channel grid.
		app.activity.onBackPressed();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNotNull(app.activity.findViewById(R.id.grid_view));
	}

	@Test
	public void upcomingLiveShowsCountdownInsteadOfPlay() throws Exception {
		openDetail(LIVE);
		assertTrue(app.visible(R.id.detail_live_date));
		// For an upcoming live item, the countdown replaces the play button.
		assertTrue(text(R.id.detail_live_date).matches("Live in \\d+ days, \\d+ hours, \\d+ minutes"));
		assertFalse(app.visible(R.id.detail_play));
	}

	@Test
	public void itemMissingFromTheStoreIsUnavailable() throws Exception {
		openDetail(BACKSTAGE);
		// Backstage is not offered by the store, so neither play nor buy is shown.
		assertEquals("In-app purchase item unavailable in Google Play", shadowOf(alert()).getMessage().toString());
		assertFalse(app.visible(R.id.detail_play));
		assertFalse(app.visible(R.id.detail_buy));
	}

	@Test
	public void buyingAnItemShowsPlayAndCallsItsMetrics() throws Exception {
		openDetail(CONCERT);
		assertEquals("1.99 EUR", text(R.id.detail_price));
		assertTrue(app.visible(R.id.detail_buy));
		assertFalse(app.visible(R.id.detail_play));

		app.tap(R.id.detail_buy);
		assertEquals("Concert", shadowOf(alert()).getTitle());
		// The message is the item's text followed by the question and its price.
		assertEquals("The whole concert. Do you want to buy this product ? The price is 1.99 EUR", shadowOf(alert()).getMessage().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		// The purchase was declined, so buy stays.
		assertTrue(app.visible(R.id.detail_buy));

		// Cleared so the hit awaited below can only come from this purchase.
		StandInServer.metricsHits.clear();
		IabHelper.approvePurchases(true);
		app.tap(R.id.detail_buy);
		press(DialogInterface.BUTTON_POSITIVE);
		// After an approved purchase, play replaces buy and price.
		assertTrue(app.visible(R.id.detail_play));
		assertFalse(app.visible(R.id.detail_buy));
		assertFalse(app.visible(R.id.detail_price));
		// Metrics are sent in the background, hence the wait.
		AppDriver.waitFor(() -> StandInServer.metricsHits.contains("http://liveplus.landato.com/metrics/concert"));
	}

	@Test
	public void playOnMobileDataWarnsThenPlaysWithFullscreenButton() throws Exception {
		openDetail(MORNING);
		// Mobile data is turned on after the detail opens, so only the play tap warns.
		AppDriver.setMobileData(true);
		app.tap(R.id.detail_play);
		assertEquals("Network information", shadowOf(alert()).getTitle());
		// Declining starts no activity.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(null, shadowOf(app.activity).getNextStartedActivity());

		app.tap(R.id.detail_play);
		press(DialogInterface.BUTTON_POSITIVE);
		Intent play = shadowOf(app.activity).getNextStartedActivity();
		// The captured intent starts the player; its video view is the content's first child.
		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, play).setup().get();
		AdtechVideoView video = (AdtechVideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://liveplus.landato.com/video/morning.m3u8", shadowOf(video).getVideoURIString());

		MediaController controller = (MediaController) AdTechUtils.getFieldValue(video, "mMediaController");
		// Robolectric's VideoView makes no surface, so it never anchors its controller as a device does.
		controller.setAnchorView(video);
		// The controller's own controls are image buttons, so the first plain Button found is the
		// fullscreen toggle.
		Button fullscreen = findFullscreenButton(controller);
		fullscreen.performClick();
		// Each click toggles fullscreen.
		assertTrue(video.isFullscreen());
		fullscreen.performClick();
		assertFalse(video.isFullscreen());
	}

	/**
	 * Depth-first search; null when the tree holds no plain Button.
	 */
	private static Button findFullscreenButton(View view) {
		if (view instanceof Button && !(view instanceof ImageButton))
			return (Button) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = findFullscreenButton(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		}
		return null;
	}

	@Test
	public void linkButtonOpensItsLink() throws Exception {
		openDetail(EVENING);
		app.tap(R.id.detail_url3);
		Intent link = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		// The third link button opens a VIEW intent on the item's third link.
		assertEquals("http://liveplus.landato.com/links/evening/3", link.getDataString());
	}

	@Test
	@Config(qualifiers = "large")
	public void tabletShowsStripsAndSelectsTapped() throws Exception {
		AdapterView<?> strips = openChannel(NEWS, R.id.detail_strips);
		AppDriver.waitForImages(strips);
		assertEquals("News", text(R.id.detail_channel_name));
		assertEquals("Morning news", text(R.id.detail_title));
		// The first item is selected on open, so its small play icon shows.
		assertTrue(strips.getChildAt(MORNING).findViewById(R.id.detail_play_small).getVisibility() == View.VISIBLE);
		// The strips' rows have images of the same id, so the slate is looked up beside the channel name.
		ImageView slate = (ImageView) ((View) app.activity.findViewById(R.id.detail_channel_name).getParent()).findViewById(R.id.detail_slate);
		AppDriver.waitFor(() -> slate.getDrawable() != null);

		app.tap(strips, EVENING);
		// The title changes at once, and the selection is kept on the item DTOs.
		assertEquals("Evening news", text(R.id.detail_title));
		assertTrue(((ItemDTO) strips.getItemAtPosition(EVENING)).isSelected());
		assertFalse(((ItemDTO) strips.getItemAtPosition(MORNING)).isSelected());
		// Rows are rebound later, so the icons are waited for.
		AppDriver.waitFor(() -> strips.getChildAt(EVENING).findViewById(R.id.detail_play_small).getVisibility() == View.VISIBLE
				&& strips.getChildAt(MORNING).findViewById(R.id.detail_play_small).getVisibility() != View.VISIBLE);

		// The image service from the activity's injector holds the cached bitmap to compare
		// against.
		LandatoService images = RoboGuice.getInjector(app.activity).getInstance(LandatoService.class);
		ItemDTO evening = (ItemDTO) strips.getItemAtPosition(EVENING);
		// The slate is missing on the server, so the thumbnail is shown (a download may replace the
		// cached bitmap with an equal one, hence the comparison of what each was decoded from).
		AppDriver.waitFor(() -> slate.getDrawable() instanceof BitmapDrawable && shadowOf(((BitmapDrawable) slate.getDrawable()).getBitmap())
				.getDescription().equals(shadowOf(images.getImageInMemory(evening.getImageUrl())).getDescription()));
	}
}
