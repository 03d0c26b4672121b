/*
 * Builds small RSS feeds as strings and runs them through LandatoService.getChannels with a
 * country code and an IabHelper. It then checks the resulting ChannelDTO and ItemDTO values:
 * copied fields, geographic rights per country, purchase marks from the store, live countdowns,
 * tracking fallbacks and overlays, and failures on malformed values. The helpers item, channel and
 * feed nest by plain concatenation, so each test states only the attributes that matter.
 */
package com.landato.liveplus.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adtech.mobilesdk.publisher.vast.NonLinearConfiguration;
import com.landato.liveplus.api.xml.Channel;
import com.landato.liveplus.api.xml.XmlLivePlusFeedParser;
import com.landato.liveplus.dto.ChannelDTO;
import com.landato.liveplus.dto.ItemDTO;
import com.landato.liveplus.dto.Overlay;
import com.landato.liveplus.store.IabHelper;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

/**
 * Job A12: the feed turned into channels by the injected LandatoService.
 */
@RunWith(RobolectricTestRunner.class)
public class LandatoServiceTest {

	private LandatoService service;
	private IabHelper store;

	@Before
	public void setUp() {
		// Fixes the default zone so date parsing and countdowns do not depend on the machine
		// running the tests.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		service = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(LandatoService.class);
		store = new IabHelper(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		// approvePurchases is static, so it is reset after every test to keep an approval from
		// reaching later ones.
		IabHelper.approvePurchases(false);
	}

	/**
	 * landatoAttributes follow the fixed ALL restriction inside landato_item, and landatoTags
	 * become its child elements.
	 */
	static String item(String title, String landatoAttributes, String landatoTags) {
		return "<item><title>" + title + "</title><description>About " + title + "</description>"
				+ "<enclosure url=\"http://feed.example/" + title + ".m3u8\" type=\"video/mp4\"/>"
				+ "<landato_item geo_country_code_restric_type=\"ALL\" " + landatoAttributes + ">" + landatoTags + "</landato_item>"
				+ "<guid>ignored</guid></item>";
	}

	static String channel(String title, String landatoAttributes, String items) {
		// The ad URL is written with escaped angle brackets, so the attribute reads <ad-Title>;
		// the first test expects the brackets stripped.
		return "<channel><title>" + title + "</title><link>http://feed.example/</link>"
				+ "<landato_channel mobile_advertising_url=\"&lt;ad-" + title + "&gt;\" graphic_thumbnail_url=\"http://feed.example/" + title
				+ ".png\" " + landatoAttributes + "/>" + items + "</channel>";
	}

	static String feed(String... channels) {
		// Every feed opens with an empty channel inside an unknown element, and no test expects it
		// among the results.
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><unknown><channel/></unknown>");
		for (String channel : channels)
			xml.append(channel);
		return xml.append("</rss>").toString();
	}

	private List<ChannelDTO> channels(String country, String... channels) throws Exception {
		return service.getChannels(feed(channels), country, store);
	}

	@Test
	public void feedBecomesChannelsWithTheirItems() throws Exception {
		List<ChannelDTO> channels = channels("FR",
				channel("News", "geo_country_code_restric_type=\"ALL\"",
						item("Morning", "thumbnail=\"http://feed.example/m.png\" url_name1=\"Site\" url1=\"http://site.example/\"", "")
								+ item("Evening", "", "")),
				channel("Empty", "geo_country_code_restric_type=\"ALL\"", ""));

		// Empty has no items and is left out, so only News remains.
		assertEquals(1, channels.size());
		ChannelDTO news = channels.get(0);
		assertEquals("News", news.getChannelName());
		assertEquals("http://feed.example/News.png", news.getImageUrl());
		assertEquals("ad-News", news.getMobileAdvertisingUrl());
		assertTrue(news.isHasRight());
		assertEquals(2, news.getItems().size());
		ItemDTO morning = news.getItems().get(0);
		assertEquals("Morning", morning.getItemName());
		assertEquals("About Morning", morning.getDescription());
		assertEquals("http://feed.example/Morning.m3u8", morning.getVideo().getEnclosureURL());
		assertEquals("http://feed.example/m.png", morning.getImageUrl());
		assertEquals("Site", morning.getUrls().get(0).getLabel());
		assertEquals("http://site.example/", morning.getUrls().get(0).getLink());

		// Without LandatoChannel among the classes to build, its tag is read as text and ignored.
		List<Channel> plain = new XmlLivePlusFeedParser().parseAllChannels(new ByteArrayInputStream(feed(channel("Plain", "", "")).getBytes("UTF-8")),
				Channel.class, new Class<?>[] { Channel.class });
		assertEquals("Plain", plain.get(0).getTitle());
	}

	@Test
	public void geoRightsByCountry() throws Exception {
		String only = channel("Only", "geo_country_code_restric_type=\"ONLY\" geo_country_code_restric_list=\"FR,BE\"",
				item("a", "", "<geoCountryCodeRestricType>ONLY</geoCountryCodeRestricType><geoCountryCodeRestricList>BE</geoCountryCodeRestricList>"));
		String restrict = channel("Restrict", "geo_country_code_restric_type=\"RESTRICT\" geo_country_code_restric_list=\"FR\"",
				item("b", "", "<geoCountryCodeRestricType>RESTRICT</geoCountryCodeRestricType><geoCountryCodeRestricList>DE</geoCountryCodeRestricList>"));

		List<ChannelDTO> inFrance = channels("fr", only, restrict);
		// The country is given in lower case yet matches FR on the channel's ONLY list. The item's
		// own ONLY list holds BE alone, so the item is denied.
		assertTrue(inFrance.get(0).isHasRight());
		assertFalse(inFrance.get(0).getItems().get(0).isHasRight());
		// RESTRICT works the other way: FR on the list denies the channel, while its item,
		// restricting only DE, stays allowed.
		assertFalse(inFrance.get(1).isHasRight());
		assertTrue(inFrance.get(1).getItems().get(0).isHasRight());

		List<ChannelDTO> unknown = channels("unknown", only, restrict);
		// With an unknown country every restriction denies, even a RESTRICT list that does not
		// name it.
		assertFalse(unknown.get(0).isHasRight());
		assertFalse(unknown.get(1).isHasRight());
		assertFalse(unknown.get(1).getItems().get(0).isHasRight());
	}

	@Test
	public void purchasesOwnedInTheStoreAreMarked() throws Exception {
		// The channel flag is written as 1 and the item flag as true; both count as set.
		String paid = channel("Paid", "geo_country_code_restric_type=\"ALL\" in_app_purchase_product=\"1\" in_app_purchase_product_id=\"channel.premium\"",
				item("c", "in_app_purchase_product=\"true\" in_app_purchase_product_id=\"item.concert\"", ""));
		ChannelDTO unpaid = channels("FR", paid).get(0);
		assertTrue(unpaid.isPurchase());
		assertEquals("channel.premium", unpaid.getPurchaseId());
		assertFalse(unpaid.isAlreadyPurchased());
		assertTrue(unpaid.getItems().get(0).isPurchase());
		assertFalse(unpaid.getItems().get(0).isAlreadyPurchased());

		IabHelper.approvePurchases(true);
		// With approval on, buying item.concert is expected to leave it owned in the store, which
		// the next parse reads; the activity argument is null and the listener does nothing.
		store.launchPurchaseFlow(null, "item.concert", 1, new IabHelper.OnIabPurchaseFinishedListener() {
			public void onIabPurchaseFinished(com.landato.liveplus.store.IabResult result, com.landato.liveplus.store.Purchase purchase) {
			}
		}, "me");
		ChannelDTO bought = channels("FR", paid).get(0);
		// Only the item was bought, so the channel stays unpurchased.
		assertFalse(bought.isAlreadyPurchased());
		assertTrue(bought.getItems().get(0).isAlreadyPurchased());
	}

	@Test
	public void liveCountdownAndItsDateFormats() throws Exception {
		SimpleDateFormat rfc = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss Z", Locale.US);
		// The offset is (26 × 60 + 3) × 60 + 30 = 93,810 s, that is 1 day 2 h 3 min 30 s. The
		// spare 30 s keeps the minutes at 3 while the test runs and seconds are dropped.
		String inOneDay = rfc.format(new Date(System.currentTimeMillis() + ((26 * 60 + 3) * 60 + 30) * 1000L));
		List<ChannelDTO> channels = channels("FR", channel("Live", "geo_country_code_restric_type=\"ALL\"",
				item("soon", "countdown_to_live=\"1\"", "<liveDate>" + inOneDay + "</liveDate>")
						+ item("past", "countdown_to_live=\"1\"", "<liveDate>2014-12-23 17:05:47</liveDate>")
						+ item("nocountdown", "countdown_to_live=\"0\"", "<liveDate>0000-00-00 00:00:00</liveDate>")));
		ItemDTO soon = channels.get(0).getItems().get(0);
		assertTrue(soon.isLive());
		assertFalse(soon.isLivePassed());
		assertEquals(1, soon.getTimeToLive().getDays());
		assertEquals(2, soon.getTimeToLive().getHours());
		assertEquals(3, soon.getTimeToLive().getMinutes());
		ItemDTO past = channels.get(0).getItems().get(1);
		assertTrue(past.isLive());
		assertTrue(past.isLivePassed());
		assertFalse(channels.get(0).getItems().get(2).isLive());
		assertNull(channels.get(0).getItems().get(2).getTimeToLive());

		// A plain date is read in the device's zone; west of UTC the countdown is the same.
		SimpleDateFormat plain = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		plain.setTimeZone(TimeZone.getTimeZone("UTC"));
		String plainInOneDay = plain.format(new Date(System.currentTimeMillis() + ((26 * 60 + 3) * 60 + 30) * 1000L));
		// Etc/GMT+3 lies three hours west of UTC, since the POSIX sign is reversed.
		TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+3"));
		try {
			soon = channels("FR", channel("Live", "geo_country_code_restric_type=\"ALL\"",
					item("soon", "countdown_to_live=\"1\"", "<liveDate>" + plainInOneDay + "</liveDate>"))).get(0).getItems().get(0);
		} finally {
			// Restored even when parsing throws, so the zone never stays changed.
			TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		}
		assertEquals(1, soon.getTimeToLive().getDays());
		assertEquals(2, soon.getTimeToLive().getHours());
		assertEquals(3, soon.getTimeToLive().getMinutes());
	}

	@Test
	public void trackingLinksOverlaysAndSlate() throws Exception {
		// The channel sets a tracking URL with frequency 30, which items without their own URL
		// fall back to.
		List<ChannelDTO> channels = channels("FR", channel("T", "geo_country_code_restric_type=\"ALL\" tracking_url=\"http://track/channel\" tracking_frequency=\"30\"",
				item("own", "tracking_url=\"http://track/item\" tracking_frequency=\"10\" slate_url=\"http://slate.png\" thumbnail=\"http://thumb.png\"", "")
						+ item("fallback", "tracking_frequency=\"10\" thumbnail=\"http://thumb.png\" url_name1=\"One\" url_name3=\"Three\" url3=\"http://three\"",
								"<urlName2></urlName2><displayAdURL>startTime:5,duration:10,placement:bottom,percentofMargin:20,secondsUntilDismissable:AllowedFromBeginning&gt;placement:left,secondsUntilDismissable:NotAllowed</displayAdURL>")
						+ item("bad", "tracking_url=\"http://track/item\" tracking_frequency=\"often\"", "")));
		List<ItemDTO> items = channels.get(0).getItems();
		assertEquals("http://track/item", items.get(0).getTrackingUrl());
		assertEquals(10, items.get(0).getTrackingFrequency());
		assertEquals("http://slate.png", items.get(0).getSlateImageUrl());
		// With no displayAdURL the overlay list is empty, not null.
		assertEquals(0, items.get(0).getOverlays().size());

		ItemDTO fallback = items.get(1);
		assertEquals("http://track/channel", fallback.getTrackingUrl());
		// The frequency comes from the channel together with the URL, although this item sets 10
		// itself.
		assertEquals(30, fallback.getTrackingFrequency());
		// Without slate_url, the thumbnail serves as the slate.
		assertEquals("http://thumb.png", fallback.getSlateImageUrl());
		// Links come from the numbered name and url pairs. One has a label but no URL, the empty
		// urlName2 adds nothing, and Three gives the second link.
		assertEquals(2, fallback.getUrls().size());
		assertEquals("One", fallback.getUrls().get(0).getLabel());
		assertEquals("http://three", fallback.getUrls().get(1).getLink());
		List<Overlay> overlays = fallback.getOverlays();
		// The displayAdURL value is split at > into overlays, each a comma list of key:value
		// pairs.
		assertEquals(2, overlays.size());
		assertEquals(5, overlays.get(0).getStartTime());
		assertEquals(10, overlays.get(0).getDuration());
		assertEquals(NonLinearConfiguration.Placement.BOTTOM, overlays.get(0).getPlacment());
		assertEquals(20, overlays.get(0).getPercentofMargin());
		// AllowedFromBeginning gives 0 seconds, and NotAllowed gives null.
		assertEquals(Integer.valueOf(0), overlays.get(0).getSecondsUntilDismissable());
		assertEquals(NonLinearConfiguration.Placement.LEFT, overlays.get(1).getPlacment());
		assertNull(overlays.get(1).getSecondsUntilDismissable());

		// A non-numeric tracking frequency gives -1, while a non-numeric view_counter fails the
		// whole parse in the next test.
		assertEquals(-1, items.get(2).getTrackingFrequency());
	}

	@Test
	public void badDateOrNumberFailsTheParse() throws Exception {
		String[] bad = { item("d", "", "<liveDate>tomorrow</liveDate>"), item("n", "view_counter=\"12abc\"", "") };
		for (String item : bad) {
			try {
				channels("FR", channel("Bad", "geo_country_code_restric_type=\"ALL\"", item));
				// fail throws AssertionError, an Error, so the catch of RuntimeException below
				// does not swallow it.
				fail("parsed " + item);
			} catch (RuntimeException expected) {
			}
		}
	}
}
