/*
 * Turns a feed XML string into channel DTOs for display, joining each channel and item with the
 * in-app purchase inventory and deciding access by country. It queries the inventory once and
 * parses all channels. Channels without an item list are skipped. For each item it builds links, a
 * live countdown, tracking settings, video, slate image and overlays. XML and I/O parse failures
 * surface as ParsingException. A separate weak-keyed map caches bitmaps by URL.
 */
package com.landato.liveplus.service;

import android.graphics.Bitmap;
import android.util.Log;

import com.landato.liveplus.api.xml.Channel;
import com.landato.liveplus.api.xml.LandatoCustomXMLParser;
import com.landato.liveplus.api.xml.Item;
import com.landato.liveplus.api.xml.XmlLivePlusFeedParser;
import com.landato.liveplus.dto.ChannelDTO;
import com.landato.liveplus.dto.ItemDTO;
import com.landato.liveplus.dto.TimeDTO;
import com.landato.liveplus.dto.URLDTO;
import com.landato.liveplus.dto.VideoDTO;
import com.landato.liveplus.exception.ParsingException;
import com.landato.liveplus.store.IabException;
import com.landato.liveplus.store.IabHelper;
import com.landato.liveplus.store.Inventory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.WeakHashMap;

import org.xmlpull.v1.XmlPullParserException;

@Singleton
public class LandatoService {

	/**
	 * Keeps image in memory, using {@link WeakHashMap}
	 */
	private final Map<String, Bitmap> images;

	@Inject LandatoCustomXMLParser customParser;
	
	/**
	 * Returns null when the URL was never stored or its entry was dropped because the key string
	 * is no longer strongly referenced.
	 */
	public Bitmap getImageInMemory(String url) {
		return images.get(url);
	}

	public void addImageInMemory(String url, Bitmap image) {
		images.put(url, image);

	}

	public LandatoService() {
		super();
		this.images = new WeakHashMap<String, Bitmap>();
	}

	public List<ChannelDTO> getChannels(String xml, String countryCode, IabHelper helper) throws ParsingException, IabException {

		// Every purchase check below uses this single snapshot. An IabException from the query
		// propagates to the caller before any parsing.
		Inventory inventory = helper.queryInventory(false, null);

		// getBytes uses the platform default charset.
		InputStream inputStream = new ByteArrayInputStream(xml.getBytes());

		XmlLivePlusFeedParser parser = new XmlLivePlusFeedParser();

		List<ChannelDTO> channels = new ArrayList<ChannelDTO>();
		try {
			List<Channel> cs = parser.parseAllChannels(inputStream);

			for (Channel c : cs) {
				if (c.getItems() == null)
					continue;

				ChannelDTO channel = new ChannelDTO();

				channel.setMobileAdvertisingUrl(customParser.getMobileAdvertisingUrl(c.getLandatoChannel().getMobileAdvertisingUrl()));
				channel.setAlreadyPurchased(inventory.getPurchase(c.getLandatoChannel().getInAppPurchaseProductId()) != null);
				channel.setPurchaseId(c.getLandatoChannel().getInAppPurchaseProductId());
				channel.setChannelName(c.getTitle());
				channel.setImageUrl(c.getLandatoChannel().getGraphicThumbnailUrl());
				channel.setPurchase(c.getLandatoChannel().isInAppPurchaseProduct());

				String channelRestrictions = c.getLandatoChannel().getGeoCountryCodeRestricList();

				// Access rules, shared with items below. "ALL" grants. "ONLY" grants when the list
				// contains the upper-cased code. "RESTRICT" grants when the code is known and
				// absent from the list. Any other type sets nothing here. contains is a substring
				// test on the whole list string, e.g. "FR" is found in "FR,DE".
				if (c.getLandatoChannel().getGeoCountryCodeRestricType().equals("ALL")) {
					channel.setHasRight(true);
				} else {
					if (c.getLandatoChannel().getGeoCountryCodeRestricType().equals("ONLY")) {
						if (channelRestrictions.contains(countryCode.toUpperCase())) {
							channel.setHasRight(true);
						}
					} else if (c.getLandatoChannel().getGeoCountryCodeRestricType().equals("RESTRICT")) {
						if (!countryCode.equals("unknown")) {
							if (!channelRestrictions.contains(countryCode.toUpperCase())) {
								channel.setHasRight(true);
							}
						}
					}
				}

				// The narrowing cast keeps only the low 16 bits, so values outside the short range
				// change.
				short channelTrackingFrequency = (short) c.getLandatoChannel().getTrackingFrequency();
				String channelTrackingUrl = c.getLandatoChannel().getTrackingUrl();

				List<ItemDTO> items = new ArrayList<ItemDTO>();

				for (Item i : c.getItems()) {

					ItemDTO item = new ItemDTO();

					List<URLDTO> urls = new ArrayList<URLDTO>();

					// Up to four links, each added only when its label is non-empty. The link
					// itself is not checked.
					if ((i.getLandatoItem().getUrlName1() != null && !i.getLandatoItem().getUrlName1().isEmpty())) {
						URLDTO url = new URLDTO();

						url.setLabel(i.getLandatoItem().getUrlName1());
						url.setLink(i.getLandatoItem().getUrl1());
						urls.add(url);
					}

					if ((i.getLandatoItem().getUrlName2() != null && !i.getLandatoItem().getUrlName2().isEmpty())) {
						URLDTO url = new URLDTO();

						url.setLabel(i.getLandatoItem().getUrlName2());
						url.setLink(i.getLandatoItem().getUrl2());
						urls.add(url);
					}

					if ((i.getLandatoItem().getUrlName3() != null && !i.getLandatoItem().getUrlName3().isEmpty())) {
						URLDTO url = new URLDTO();

						url.setLabel(i.getLandatoItem().getUrlName3());
						url.setLink(i.getLandatoItem().getUrl3());
						urls.add(url);
					}

					if ((i.getLandatoItem().getUrlName4() != null && !i.getLandatoItem().getUrlName4().isEmpty())) {
						URLDTO url = new URLDTO();

						url.setLabel(i.getLandatoItem().getUrlName4());
						url.setLink(i.getLandatoItem().getUrl4());
						urls.add(url);
					}
					item.setUrls(urls);

					// compute live item
					item.setLive((i.getLandatoItem().getLiveDate() != null) && (i.getLandatoItem().getCountdownToLive() == 1));
					// current date
					Date now = new Date();
					// Moves the clock back by getCurrentTimezoneOffset() hours, or forward west of
					// UTC. The lenient calendar carries a negative hour into the previous day, e.g.
					// with a 2-hour offset, 01:30 becomes 23:30 the day before.
					Calendar cal = new GregorianCalendar();
					cal.setTime(new Date());
					cal.set(Calendar.HOUR, cal.get(Calendar.HOUR) - getCurrentTimezoneOffset());
					now = cal.getTime();

					if (item.isLive()) {
						// Splits the gap into days, hours and minutes, e.g. 90,061,000 ms gives 1
						// day, 1 hour, 1 minute. Once the live date has passed, diff and all three
						// fields are negative.
						long diff = i.getLandatoItem().getLiveDate().getTime() - now.getTime();

						long diffMinutes = diff / (60 * 1000) % 60;
						long diffHours = diff / (60 * 60 * 1000) % 24;
						long diffDays = diff / (24 * 60 * 60 * 1000);

						TimeDTO time = new TimeDTO();
						time.setDays(diffDays);
						time.setHours(diffHours);
						time.setMinutes(diffMinutes);

						item.setTimeToLive(time);

						// Compared against the shifted clock, not the raw current time.
						item.setLivePassed(now.after(i.getLandatoItem().getLiveDate()));
					}

					short trackingFrequency;
					// The item's own frequency is used only when it has a tracking URL. A missing
					// or non-numeric string then throws NumberFormatException and yields -1.
					try {
						String trackingFrequencyStr = i.getLandatoItem().getTrackingFrequency();
						if (i.getLandatoItem().getTrackingUrl() == null || i.getLandatoItem().getTrackingUrl().equals("")) {
							// item has no tracking url: fall back to the channel frequency
							trackingFrequency = channelTrackingFrequency;
						} else {
							trackingFrequency = Short.parseShort(trackingFrequencyStr);
						}
					} catch (NumberFormatException e) {
						Log.w("LandatoService", "could not parse tracking frequency: " + e.toString());
						trackingFrequency = -1;
					}

					String trackingUrl = i.getLandatoItem().getTrackingUrl();
					// With no item URL, both frequency and URL come from the channel.
					if ((trackingUrl == null) || (trackingUrl.length() == 0)) {
						trackingUrl = channelTrackingUrl;
					}

					item.setTrackingFrequency(trackingFrequency);
					item.setTrackingUrl(trackingUrl);

					item.setMetricsUrl(i.getLandatoItem().getMetricsUrl());

					item.setAlreadyPurchased(inventory.getPurchase(i.getLandatoItem().getInAppPurchaseProductId()) != null);
					item.setDescription(i.getDescription());
					item.setBodyText(i.getLandatoItem().getBodyText());
					item.setPurchaseId(i.getLandatoItem().getInAppPurchaseProductId());

					VideoDTO video = new VideoDTO();
					video.setCallURL(i.getLandatoItem().getAdCallUrl());
					video.setEnclosureURL(i.getEnclosure().getUrl());
					item.setVideo(video);
					item.setItemName(i.getTitle());
					item.setImageUrl(i.getLandatoItem().getThumbnail());
					item.setPurchase(i.getLandatoItem().isInAppPurchaseProduct());

					// The thumbnail doubles as slate image when no slate URL is given.
					if (i.getLandatoItem().getSlateUrl() == null || i.getLandatoItem().getSlateUrl().isEmpty()) {
						item.setSlateImageUrl(i.getLandatoItem().getThumbnail());
					} else {
						item.setSlateImageUrl(i.getLandatoItem().getSlateUrl());
					}
					String itemRestriction = i.getLandatoItem().getGeoCountryCodeRestricList();

					item.setOverlays(customParser.getOverlays(i.getLandatoItem().getDisplayAdURL()));

					// Same country rules as the channel, applied to the item's own list.
					if (i.getLandatoItem().getGeoCountryCodeRestricType().equals("ALL")) {
						item.setHasRight(true);
					} else {
						if (i.getLandatoItem().getGeoCountryCodeRestricType().equals("ONLY")) {
							if (itemRestriction.contains(countryCode.toUpperCase())) {
								item.setHasRight(true);
							}
						} else if (i.getLandatoItem().getGeoCountryCodeRestricType().equals("RESTRICT")) {
							if (!countryCode.equals("unknown")) {
								if (!itemRestriction.contains(countryCode.toUpperCase())) {
									item.setHasRight(true);
								}
							}
						}
					}

					items.add(item);
				}
				channel.setItems(items);
				channels.add(channel);
			}
		} catch (XmlPullParserException e) {
			throw new ParsingException("Parsing error", e);
		} catch (IOException e) {
			throw new ParsingException("Parsing error", e);
		}

		return channels;
	}

	/**
	 * Whole hours of the default zone's offset at this instant, including daylight saving.
	 * Division truncates toward zero: UTC+5:30 gives 5, UTC-3 gives -3.
	 */
	public int getCurrentTimezoneOffset() {
		TimeZone tz = TimeZone.getDefault();
		Calendar cal = GregorianCalendar.getInstance(tz);
		int offsetInMillis = tz.getOffset(cal.getTimeInMillis());

		return offsetInMillis / 3600000;
	}

}
