/*
 * Parses the text of an HLS playlist, resolved against a base URL, into a list of
 * MediaSegmentsInfo items: media segments or, for a master playlist, variant streams. load()
 * resets the per-playlist state and runs parse(), which walks the lines in order. Tag lines fill
 * playlist-level values or a per-item metadata map, and each line not starting with "#" turns that
 * map, the resolved URL, the running sequence number and the current key into one item. Key state
 * is not reset by load(), so reloading a live playlist reuses the downloaded key while its URI and
 * IV stay the same and it has not expired. The getters read the results of the last load().
 */
package com.akamai.media.hls;

import android.text.TextUtils;
import android.util.Log;

import com.akamai.utils.LogManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class PlayListParser {
	
	private final static String TAG = "Android SDK HW - PlayListParser";

	/**
	 * False when parse() stopped early, for example on an unreadable tag, a failed key download or
	 * a URI line with no #EXTINF before it in a media playlist.
	 */
	private boolean mIsValid;

	/**
	 * Parsed items in playlist order; stays null when the text holds no URI line, so readers of
	 * items() must allow for null.
	 */
	private ArrayList<MediaSegmentsInfo> mItems;
	
	private String mBaseUrl;
	/**
	 * Set only when the first line is exactly "#EXTM3U"; without it no tag is interpreted, so a
	 * URI line then fails for lacking a duration.
	 */
	private boolean mIsExtM3U;
	/**
	 * Playlist-level values ("target-duration" and "media-sequence", both Integer), created
	 * lazily; being non-null marks the text as a media playlist, which makes a later
	 * #EXT-X-STREAM-INF invalid.
	 */
	private Map<String, Object> mMeta;
	private boolean mIsComplete;

        /**
         * Response code of a failed key download; reset to 0 at the start of each parse.
         */
        private int mLastHTTPErrorCode;
	/**
	 * Key attached to every segment created after the latest #EXT-X-KEY tag; null for clear
	 * segments.
	 */
	private KeyInfo mKeyInfo = null;
	/**
	 * Together with mLastKeyIv and mLastKeyExpiration, the key is downloaded again only when the
	 * key URI or IV changes or the cached key has expired.
	 */
	private String mLastKeyUrl = "";
	private String mLastKeyIv = null;
	private long mLastKeyExpiration = 0;

	/**
	 * Running sequence number; after load() it is one past the last segment's number.
	 */
	private int mMediaSequence = 0;
	private boolean mIsMasterPlaylist;
	private String mContentData;
	private int mDuration;
	final private int MIN_URL_LEN = 4;

	/**
	 * Cookies handed to the key downloader; may be null.
	 */
	Hashtable<String, String> mCookies = null;
	private boolean mIsEventType = false;
	
	
	public PlayListParser() {
		mDuration = 0;
		mMediaSequence = 0;
	}
	
	public void load(String sBaseUrl, String sData, Hashtable<String, String> cookies) {
		mBaseUrl = sBaseUrl;
		mIsExtM3U = false;
		mIsMasterPlaylist = false;
		mMeta = null;
		mItems = null;
		mIsComplete = false;
		mCookies = cookies;
		mContentData = sData;
		mIsEventType = false;
		// Must be reset before parse(), because byte ranges without an explicit offset start from
		// the end of the previous range.
		mCalculatedStartValue = 0;
		mIsValid = parse(sData);
		if (!mIsValid) {
			Log.e(TAG, "Invalid format of M3U8 file");
		}
	}
	
	public boolean isValid() {
		return mIsValid;
	}
	
	public ArrayList<MediaSegmentsInfo> items() {
		return mItems;
	}
	
	public int getMediaSequence() {
		return mMediaSequence;
	}
	
	public boolean isEvent() {
		return mIsEventType;
	}

    public String getContentData() {
        return mContentData;
    }

	public Map<String, Object> meta() {
		return mMeta;
	}

	public boolean isComplete() {
		return mIsComplete;
	}

	public int getDuration() {
		return mDuration;
	}

    public boolean isMasterPlaylist() { return mIsMasterPlaylist; }
	
	private boolean parse(String sData) {
		String[] lines;
		int i;
		String line;
		boolean bResult = false;
		// Collects tags for the next URI line and is replaced by a fresh map after each item, so
		// #EXTINF, byte range and discontinuity apply to one segment only.
		Map<String, Object> itemMeta = new HashMap<String, Object>();
		mMediaSequence = 0;
        mLastHTTPErrorCode = 0;
		
		do {
			// Split entire file content to the set of lines
			lines = sData.split("[\\r\\n]+");
			if (lines == null) {
				Log.e(TAG, "Failed to split playlist");
				break;
			}

			bResult = true;

			// Process lines one by one
			for ( i = 0; i < lines.length; i++) {
				line = lines[i];
				
				// Each line starts out valid; a tag handler below may clear this, which ends the
				// loop.
				bResult = true;

				// The first line should be "#EXTM3U"
				if (i == 0) {
					if (line.compareTo("#EXTM3U") == 0) {
						mIsExtM3U = true;
					}
				}
						
				// Parse headers of EXT-M3U
				if (mIsExtM3U) {
					bResult = true;
					// #EXT-X-TARGETDURATION
					if (line.startsWith("#EXT-X-TARGETDURATION")) {
						if (mIsMasterPlaylist) {
							Log.e(TAG, "Invalid format: #EXT-X-TARGETDURATION");
							bResult = false;
							break;
						}
						else {
							if (mMeta == null) mMeta = new HashMap<String, Object>(); 
							bResult = parseMetaData(line, mMeta, "target-duration", false);
						}
					}
					// #EXT-X-MEDIA-SEQUENCE
					else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE")) {
						if (mIsMasterPlaylist) {
							Log.e(TAG, "Invalid format: #EXT-X-MEDIA-SEQUENCE");
							bResult = false;
							break;
						}
						else {
							if (mMeta == null) mMeta = new HashMap<String, Object>();
							bResult = parseMetaData(line, mMeta, "media-sequence", false);
							if (bResult) {
								// The cast holds because parseMetaData stores an Integer when
								// bFloat is false.
								mMediaSequence = (Integer)mMeta.get("media-sequence");   
							}
						}
					}
					// #EXT-X-ENDLIST
					else if (line.startsWith("#EXT-X-ENDLIST")) {
						mIsComplete = true;
					}
					// #EXTINF
					else if (line.startsWith("#EXTINF")) {
						if (mIsMasterPlaylist) {
							Log.e(TAG, "Invalid format: #EXTINF");
							bResult = false;
							break;
						}
						else {
							// "#EXTINF:9.009,title" stores Float 9.009 under "duration"; the title
							// after the comma is dropped.
							bResult = parseMetaData(line, itemMeta, "duration", true);
						}
					}
					// #EXT-X-BYTERANGE
					else if (line.startsWith("#EXT-X-BYTERANGE")) {
						if (mIsMasterPlaylist) {
							Log.e(TAG, "Invalid format: #EXTINF");
							bResult = false;
							break;
						}
						else {
							bResult = parseMetaDataByteRange(line, itemMeta);
						}
					}
					// #EXT-X-DISCONTINUITY
					else if (line.equals("#EXT-X-DISCONTINUITY")) {
						if (mIsMasterPlaylist) {
							LogManager.log(TAG, "Invalid format: #EXT-X-DISCONTINUITY");
							bResult = false;
							break;
						}
						else {
							// Marks only the next segment's metadata, since itemMeta is replaced
							// after each item.
							itemMeta.put("discontinuity", true);
						}
					}
					// #EXT-X-STREAM-INF
					else if (line.startsWith("#EXT-X-STREAM-INF")) {
						// A master playlist may not follow target-duration or media-sequence tags;
						// once mIsMasterPlaylist is set, those tags and #EXTINF fail in turn, so
						// one text is never treated as both kinds.
						if (mMeta != null) {
							Log.e(TAG, "Invalid format: #EXT-X-STREAM-INF: mMeta should be null here");
							bResult = false;
							break;
						}
						
						mIsMasterPlaylist = true;
						// Attributes such as BANDWIDTH land in itemMeta with lowercase keys, and
						// the following URI line becomes the variant item.
						bResult = parseStreamInfo(line, itemMeta);
					}
					
					// #EXT-X-KEY
					else if (line.startsWith("#EXT-X-KEY:")) {
						Map<String, Object> keyInfo =  new HashMap<String, Object>();
						bResult = parseStreamInfo(line, keyInfo);
						if (bResult) {
							
							// The key URI is resolved like segment URIs; makeItemUrl returns null
							// for an unusable base or a too-short relative URI, which is rejected
							// below.
							String url = keyInfo.get("uri") == null ? null : makeItemUrl((String)keyInfo.get("uri"));
							byte[] iv = null;
							
							// METHOD=NONE names no key: the segments after it are clear.
							if ("NONE".equals(keyInfo.get("method"))) {
								mKeyInfo = null;
								mLastKeyUrl = "";
								// Moves to the next line; the checks at the bottom of the loop
								// have nothing to do for a tag line.
								continue;
							}
							
							if (url == null) {
								Log.e(TAG, "Invalid key URI");
								bResult = false;
								break;
							}
							
							Date now = new Date();
							
							// The key is downloaded again when the URI or IV differs or the current
							// time is past the expiration taken from the last key response.
							String sIv = (String)keyInfo.get("iv");
							// With the same URI and IV before expiration, nothing is downloaded
							// and mKeyInfo from the earlier tag stays in use.
							if ( !mLastKeyUrl.equals(url) || !TextUtils.equals(sIv, mLastKeyIv) || now.getTime() > mLastKeyExpiration) {
								Log.v(TAG, "Updating key file.");
								Log.v(TAG, "Last url: " + mLastKeyUrl + ". New Url: " + url);
								Log.v(TAG, "Last time: " + Long.toString(mLastKeyExpiration) + ". Current Time: " + Long.toString(now.getTime()));
							
								HttpDownloader loader = new HttpDownloader();
								if (mCookies != null) {
									loader.setCookies(mCookies);									
								}
								byte[] keyData = loader.loadFile(url, null, false);
								if (keyData == null) {
									Log.e(TAG, "Failed to get key data");
                                    mLastHTTPErrorCode = loader.getLastHttpResponseCode();
									bResult = false;
									break;
								}

								mLastKeyExpiration = loader.getExpiration();
								if (sIv != null) {
									// Strips one leading "0x" or "0X" and decodes the rest in
									// pairs of hex digits.
									iv = hexStringToByteArray(sIv.replaceFirst("^0[xX]", ""));
									// The IV, "0x" and 32 hex digits, is rejected unless it
									// decodes to bytes whose first byte is zero.
									if (iv == null || iv[0] != (byte)0) {
										Log.e(TAG, "Invalid IV attribute");
										bResult = false;
										break;
									}	
								}
								
								// Segments created from here on carry this KeyInfo;
								// SegmentProcessingThread uses its bytes as the AES key and its
								// IV, or the media sequence when the IV is null.
								mKeyInfo = new KeyInfo(keyData, iv);
								mLastKeyUrl = url;
								mLastKeyIv = sIv;
							}
						}						
					}

					else if(line.startsWith("#EXT-X-PLAYLIST-TYPE:")) {
						// Only sets mIsEventType; this line never fails the parse.
						parseTypeLine(line);
					}

					// Stop on a malformed header
					if (!bResult) {
						break;
					}
				}

				// Parse segment URL - does not start with #
				if (!line.startsWith("#")) {
					bResult = true;

					// Master playlist items need no duration; a media segment needs an #EXTINF
					// since the last URI line.
					if (!mIsMasterPlaylist && (itemMeta == null || itemMeta.get("duration") == null)) {
						Log.e(TAG, "Invalid format: invalid itemMeta");
						Log.e(TAG, "ItemMeta: " + (itemMeta == null ? "Is Null" : "OK"));
						Log.e(TAG, "Line: " + line);
						Log.e(TAG, "All: " + sData);
						bResult = false;
						break;
					}
					
					if (mItems == null) {
						mItems = new ArrayList<MediaSegmentsInfo>();
					}

					// With MEDIA-SEQUENCE 100 and three URI lines, the items get 100, 101 and 102,
					// and mMediaSequence ends at 103.
					MediaSegmentsInfo item = new MediaSegmentsInfo(itemMeta, makeItemUrl(line), mMediaSequence, mKeyInfo);
					mItems.add(item);
					mMediaSequence++;
					itemMeta = new HashMap<String, Object>();
				}

			} // processing all lines

			if (!bResult) {
				break;
			}

			// Calculate total duration for chunk lists
			if (!mIsMasterPlaylist) {
				int iSum = 0;
				if (mItems != null) {
					for (i= 0; i < mItems.size(); i++) {
						iSum += mItems.get(i).getDuration();
					}
				}
				mDuration = iSum;
			}
		} while (false);

		return bResult;
	}
	
	/**
	 * Empties the list and restarts the sequence count at 0; the key cache and the other flags
	 * stay.
	 */
	public void clearItems() {
		if (mItems != null) {
			mItems.clear();
		}
		mMediaSequence = 0;
	}

    public int getLastHTTPErrorCode() { return mLastHTTPErrorCode; }
	
	/**
	 * Appends a variant with its bandwidth stored as a String, the same form parseStreamInfo
	 * stores, sequence 0 and no key; mItems must already exist, so a previous load() must have
	 * produced at least one item.
	 */
	public void addVariant(String sUrl, int iBandwidth) {
		Map<String, Object> itemMeta = new HashMap<String, Object>();
		itemMeta.put("bandwidth", String.valueOf(iBandwidth));
		
		// Place URL as media segment
		MediaSegmentsInfo item = new MediaSegmentsInfo(itemMeta, sUrl, 0, null);
		mItems.add(item);
	}

        /**
         * Splits the attribute list after the first colon on commas, except that a comma inside
         * double quotes belongs to the value: CODECS="avc1.4d401f,mp4a.40.2" gives key "codecs"
         * and value avc1.4d401f,mp4a.40.2. Keys are lowercased, values are kept as Strings with
         * all quotes removed, and entries without '=' are dropped. Returns false only when the
         * line has no colon.
         */
        private boolean parseStreamInfo(String line, Map<String, Object> meta) {
		String key;
		String value;
		boolean bResult = false;
		int iStartPos;
		int iEndPos;
		int iNamePos;
		int iValPos;
		
		iNamePos = line.indexOf(':');
		if (iNamePos >= 0) {
			iStartPos = iNamePos + 1;

			while (iStartPos < line.length()) {
				iEndPos = line.indexOf(",", iStartPos);
				if (iEndPos < 0)
					iEndPos = line.length();
				// When a quote opens before the next comma, the attribute ends at the first comma
				// after the closing quote.
				int iQuStart = line.indexOf("\"", iStartPos);
				if (iQuStart != -1 && iQuStart < iEndPos)
				{
					int iQuEnd = line.indexOf("\"", iQuStart + 1);
					iEndPos = line.indexOf(",", iQuEnd);
					if (iEndPos < 0)
						iEndPos = line.length();
				}

				String s = new String(line.getBytes(), iStartPos, iEndPos - iStartPos);
				s.trim();
				// Advances past the separating comma; once this reaches the end of the line the
				// loop ends.
				iStartPos = iEndPos + 1;
				iValPos = s.indexOf("=");
				if (iValPos >= 0) {
					key = new String(s.getBytes(), 0, iValPos);
					key = key.trim();
					value = new String(s.getBytes(), iValPos + 1, s.length() - iValPos - 1);
					value = value.trim();
					Log.d(TAG, "key=_" + key + "_ value=" + value);
                    String unquoted = value.replace("\"", "");
					meta.put(key.toLowerCase(), unquoted);
				}
			}
			bResult = true;
		}
		else {
			Log.e(TAG, "parseStreamInfo: colon is missing");
		}
		
		return bResult;
	}

        /**
         * Reads the number between the first colon and the next comma or line end:
         * "#EXT-X-TARGETDURATION:10" gives Integer 10, and "#EXTINF:9.009,title" with bFloat gives
         * Float 9.009. Stores it under key, or returns false and stores nothing when the text is
         * not a number.
         */
        private boolean parseMetaData(String line, Map<String, Object> meta, String key, boolean bFloat) {
		boolean bResult = false;
		String s;
		int colonPos;
		int lastCommaPos;
		
		colonPos = line.indexOf(":");
		if (colonPos < 0) {
			Log.e(TAG, "parseMetaData colon is missing");
		}
		else {
			lastCommaPos = line.indexOf(",", colonPos + 1);
			if (lastCommaPos != -1) {
				s = new String(line.getBytes(), colonPos + 1, lastCommaPos - colonPos - 1);
			}
			else {
				s = new String(line.getBytes(), colonPos + 1, line.length() - colonPos - 1);
			}
			s = s.trim();
			
			try {
				if (!bFloat) {
					Integer value = Integer.valueOf(s);
					meta.put(key, value);
				}
				else {
					Float value = Float.valueOf(s);
					meta.put(key, value);
				}
				bResult = true;
			}
			catch (NumberFormatException ex) {
				Log.e(TAG, "parseMetaData " + ex.getMessage());
			}
		}
		return bResult;		
	}

    /**
     * Offset where a byte range without "@" begins; advanced by every #EXT-X-BYTERANGE tag and
     * reset by load().
     */
    private long mCalculatedStartValue = 0;

	/**
	 * "1000@500" stores size 1000 and start 500; "1000" alone starts where the previous range
	 * ended, so two such lines start at 0 and 1000.
	 */
	private boolean parseMetaDataByteRange(String line, Map<String, Object> itemMeta) {
		String s;
		int colonPos;
		int atSignPos;
		boolean bResult = false;

		colonPos = line.indexOf(":");
		if (colonPos < 0) {
			Log.e(TAG, "parseMetaData colon is missing");
		}
		else {
			atSignPos = line.indexOf("@", colonPos + 1);
			if (atSignPos != -1) {
				s = line.substring(colonPos + 1, atSignPos);
				s = s.trim();
				Long size  = Long.valueOf(s);
                itemMeta.put("rangeSize", size);

                s = line.substring(atSignPos + 1);
                s = s.trim();
                Long start = Long.valueOf(s);
                itemMeta.put("rangeStart", start);

                // Update calculated start value
                mCalculatedStartValue = start + size;
			}
			else {
				s = line.substring(colonPos+1);
				s = s.trim();
				Long size  = Long.valueOf(s);
				itemMeta.put("rangeSize", size);
				Long start = mCalculatedStartValue;
				itemMeta.put("rangeStart", start);

                // Update calculated start value
				mCalculatedStartValue += size;
			}
			bResult = true;
		}
		return bResult;
	}

	//! Create full URL from base
	private String makeItemUrl(String sUrl) {
		String result = null;
		String lowUrl = sUrl.toLowerCase();
		String lowBaseUrl = mBaseUrl.toLowerCase();
		String fileUrl = "file://";
		String httpsUrl = "https://";
		String httpUrl = "http://";
        do {
            // Relative URIs need an http, https or file base; any other base yields null.
            if (!lowBaseUrl.startsWith(httpUrl) && !lowBaseUrl.startsWith(httpsUrl) && !lowBaseUrl.startsWith(fileUrl)) {
                Log.e(TAG, "makeItemUrl: invalid base URL: " + mBaseUrl);
                break;
            }
			
			// Absolute http and https URIs are returned unchanged; a file URI is joined to the
			// base like a relative one.
			if (!lowUrl.startsWith(httpUrl) && !lowUrl.startsWith(httpsUrl)) {
				if (sUrl.length() < MIN_URL_LEN) {
					Log.e(TAG, "makeItemUrl: invalid URL: " + sUrl);
					break;
				}
				
				int iLen = mBaseUrl.length();
				// A base ending in "/" is a directory, so the URI is appended as it is.
				if (mBaseUrl.charAt(iLen - 1) == '/') {
					result = mBaseUrl + sUrl;
				}
				else {
					int iPos = mBaseUrl.lastIndexOf('/');
					// A leading slash is dropped because one is added back when joining, so
					// "/seg1.ts" still resolves against the playlist's directory, not the host
					// root.
					String sRelativeUrl = (sUrl.charAt(0) != '/') ? sUrl : sUrl.substring(1);
					// Only cut the base at a slash past the scheme separator
					if (iPos > 6) {
						result = mBaseUrl.substring(0, iPos) + "/" + sRelativeUrl;
					}
					else {
						result = mBaseUrl + "/" + sRelativeUrl;
					}
				}
			}
			else {
				result = sUrl;
			}
		} while (false);
		
		return result;
	}
	
	private void parseTypeLine(String line) {
		int colonPos;
		
		colonPos = line.indexOf(":");
		if (colonPos < 0) {
			Log.e(TAG, "parseTypeLine colon is missing");
		}
		else {
			// Only the value EVENT, in any letter case and with nothing else after the colon, sets
			// the flag.
			if(line.substring(colonPos + 1).equalsIgnoreCase("EVENT")) {
				mIsEventType = true;
			}
		}
	}
	
	/**
	 * Two hex digits make one byte, high nibble first: "0aff" gives {0x0a, (byte)0xff}; an empty
	 * or odd-length string gives null.
	 */
	private static byte[] hexStringToByteArray(String s) {
	    int len = s.length();
	    if (len == 0 || len % 2 != 0) {
	        return null;
	    }
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
	                             + Character.digit(s.charAt(i+1), 16));
	    }
	    return data;
	}
}
