/*
 * Builds Channel or Item objects from a feed through XmlGenericParser, each call creating its own
 * parser with a list of classes to instantiate. When a setter takes a listed type, that tag is
 * read as a nested object; other setters get the tag's text or attribute value. The list-returning
 * methods close the stream. The single-object readers match on the "id" attribute and rethrow
 * parser and I/O errors as RuntimeException.
 */
package com.landato.liveplus.api.xml;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class XmlLivePlusFeedParser {
	private static final String LOG_TAG = "XMLParser";

	public List<Channel> parseAllChannels(InputStream in) throws XmlPullParserException, IOException {
		// A setter whose type is missing from this list is skipped with a warning rather than
		// built, so a Channel's items need Item.class here.
		Class<?>[] classesToRead = new Class<?>[] {
				Channel.class, Item.class,
				LandatoChannel.class, LandatoItem.class, Item.Enclosure.class, Media.class
				};
		XmlGenericParser xmlGenericParser = new XmlGenericParser(classesToRead);
		// Only "channel" tags directly under the root become results; other children are skipped.
		return xmlGenericParser.parse(in, Channel.class);
	}

	/**
	 * With a null classesToRead, no tag is built as a nested object.
	 */
	public <T>List<T> parseAllChannels(InputStream in, Class<T> topObjectType, Class<?>[] classesToRead) throws XmlPullParserException, IOException {
		XmlGenericParser xmlGenericParser = new XmlGenericParser(classesToRead);
		return xmlGenericParser.parse(in, topObjectType);
	}

	public Item readVideoItem(final String videoId) {
		Class<?>[] classesToRead = new Class<?>[] {
				Item.class,
				LandatoItem.class, Item.Enclosure.class, Media.class
				};
		XmlGenericParser xmlGenericParser = new XmlGenericParser(classesToRead);
		try {
			// Returns null when no item tag has an id equal to videoId; a null videoId matches a
			// tag without an id.
			return xmlGenericParser.readObject(Item.class, "id", videoId);
		} catch (XmlPullParserException e) {
			Log.e(LOG_TAG, "error reading video item from xml feed", e);
			throw new RuntimeException("error reading video item from xml feed", e);
		} catch (IOException e) {
			Log.e(LOG_TAG, "error reading video item from xml feed", e);
			throw new RuntimeException("error reading video item from xml feed", e);
		}
	}

	public Channel readVideoChannel(final String videoId) {
		Class<?>[] classesToRead = new Class<?>[] {
				Channel.class,
				LandatoChannel.class, 
				Item.class, LandatoItem.class, Item.Enclosure.class, Media.class
				};
		// Item classes are listed so the channel's nested items are built as objects too.
		return this.readChannel(videoId, classesToRead);
	}

	public Channel readChannel(final String channelId, Class<?>[] classesToRead) {
		XmlGenericParser xmlGenericParser = new XmlGenericParser(classesToRead);
		try {
			return xmlGenericParser.readObject(Channel.class, "id", channelId);
		} catch (XmlPullParserException e) {
			Log.e(LOG_TAG, "error reading channel info from xml feed", e);
			throw new RuntimeException("error reading channel info from xml feed", e);
		} catch (IOException e) {
			Log.e(LOG_TAG, "error reading channel info from xml feed", e);
			throw new RuntimeException("error reading channel info from xml feed", e);
		}
	}


}
