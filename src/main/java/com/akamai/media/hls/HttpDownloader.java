/*
 * Downloads a URL with HttpURLConnection into a byte array, blocking the caller, and sends a
 * User-Agent, an optional Referer, an optional Range header and any stored cookies. After a
 * successful read it records a kilobits-per-second estimate, the response code and, on request,
 * the response's cookies in mCookies, which later requests on the same instance send back.
 * cancelDownload sets a volatile flag that the read loop checks for each byte, so another thread
 * can abort a running loadFile.
 */
package com.akamai.media.hls;

import android.os.Build;
import android.util.Log;

import com.akamai.media.VideoPlayerView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.apache.http.util.ByteArrayBuffer;

public class HttpDownloader
{
	// //////////////////////////////////////////////////////////////////////
	// Constants
	// //////////////////////////////////////////////////////////////////////

	private static final int		BUFFER_CAPACITY		= 0xFFFF;
	private static final String		TAG					= "HttpDownloader";

	// //////////////////////////////////////////////////////////////////////
	// Data Members
	// //////////////////////////////////////////////////////////////////////

	private long					mExpiration			= 0;
	private int						mBandwidth			= 0;
	/**
	 * Also updated when the request throws an IOException, so callers such as HlsClient can report
	 * the server's code.
	 */
	private int						mLastHttpResponseCode = 0;
	/**
	 * Never reset to false, so once cancelled every later download on this instance that receives
	 * a byte returns null.
	 */
	private volatile boolean		mCancel				= false;
	/**
	 * Sent on each request when set and filled by readCookies.
	 */
	private Hashtable<String, String>	mCookies			= null;
	/**
	 * Empty by default, and no Referer header is sent while it is empty.
	 */
	private String					mReferer			= "";

	// //////////////////////////////////////////////////////////////////////
	// Interface members
	// //////////////////////////////////////////////////////////////////////

	// The function loads a file from HTTP server.
	public byte[] loadFile(String strFileUrl, String rangeHeader, boolean updateCookies)
	{
		// fix the strFileUrl in case it contains double code character that
		// isn't supported
		StringBuilder buf = new StringBuilder(strFileUrl);
		// strFileUrl must be non-null and non-empty because charAt(0) is read unconditionally; one
		// surrounding quote on each side is dropped, so "seg.ts" in quotes becomes seg.ts.
		if (buf.charAt(0) == '"')
		{
			buf.deleteCharAt(0);
		}
		if (buf.charAt(buf.length() - 1) == '"')
		{
			buf.deleteCharAt(buf.length() - 1);
		}

		strFileUrl = buf.toString();

		URL url = null;
		try
		{
			url = new URL(strFileUrl);
		}
		catch (MalformedURLException e)
		{
			Log.e(TAG, strFileUrl + " " + e.getMessage());
			// A malformed URL returns null without touching mLastHttpResponseCode.
			return null;
		}

		// Taken before the connection opens, so connection setup counts toward the bandwidth
		// estimate.
		long startTime = System.currentTimeMillis();
		HttpURLConnection urlConn = null;
		try
		{
			urlConn = (HttpURLConnection) url.openConnection();
			String userAgent = String.format("Android SDK HW (%s; %s; %s; %s)", VideoPlayerView.VERSION, Build.VERSION.RELEASE, Build.DEVICE, Build.CPU_ABI);
			urlConn.setRequestProperty ( "User-Agent", userAgent );
			
			if(mReferer.length() > 0){
				urlConn.setRequestProperty("Referer", mReferer);
			}
			
			if(rangeHeader != null)
			{
				urlConn.addRequestProperty ("Range", rangeHeader);
			}
			
			if ( mCookies != null )
			{
				writeCookies(urlConn, mCookies);
			}
			// Reading a header makes the connection send the request, so every request property
			// has to be set above this line.
			mExpiration = urlConn.getExpiration();
			
			BufferedInputStream bis = new BufferedInputStream(urlConn.getInputStream(), 16384); 
			ByteArrayBuffer baf = new ByteArrayBuffer( BUFFER_CAPACITY);
			int current = 0;
			while( true )
			{
				// Reads byte by byte through the buffered stream so that the cancel flag is
				// checked between bytes.
				current = bis.read();
				if( current == -1 )
				{
					break;  
				}
				else if ( mCancel )
				{
					// Returning here still runs the finally block, which disconnects.
					return null;
				}
				else
				{
					baf.append( (byte) current);
				}
				
			} 
			long endTime = System.currentTimeMillis();
			// Bytes times 8 over milliseconds gives kilobits per second: 500000 bytes in 2000 ms
			// gives 2000.
			// A download within the same millisecond counts as taking one.
			mBandwidth = (int) ( 8 * baf.length() / Math.max(endTime - startTime, 1) );
			mLastHttpResponseCode = urlConn.getResponseCode();
			if(updateCookies){
				// reset true clears the stored cookies first, so only this response's cookies
				// remain.
				readCookies(urlConn, false, true);
			}
			return baf.toByteArray();
		}
		catch ( IOException e)
		{			
			try {
				// The response code itself may be unavailable; that failure is caught so that the
				// method still falls through to return null.
				mLastHttpResponseCode = urlConn.getResponseCode();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			Log.e(TAG, "Error: " + e.getMessage());
			Log.e(TAG, "Url: " + strFileUrl);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error: " + e.getMessage());
			Log.e(TAG, "Host: " + url.getHost());
			e.printStackTrace();
		}
		finally
		{
			if ( urlConn != null )
				urlConn.disconnect();
		}

		return null;

	}
	
	public Hashtable<String, String> getCookies() {
		// An empty table is reported as null.
		return !mCookies.isEmpty() ? mCookies : null;	}
	
	public void setCookies(Hashtable<String, String> cookies) {
		mCookies = cookies;
	}
	
	public void writeCookies(HttpURLConnection urlConn, Hashtable<String, String> cookies)
	{
		// 	Set the coookie
		// 	Note: If you want to pass multiple cookie, separate with "; "
		String writeVal = "";
		String key;
		Enumeration<String> e = cookies.keys();
		
		while( e.hasMoreElements() ) 
		{
			key = e.nextElement();
			writeVal += key + "=" + cookies.get(key);
			if ( e.hasMoreElements() ) 
				writeVal += "; ";
		}
		urlConn.setRequestProperty("Cookie", writeVal );
		
	}

	public void readCookies(HttpURLConnection urlConn, boolean printCookies, boolean reset)
	{
		if (mCookies == null)
		{
			mCookies = new Hashtable<String, String>();
		}
		
		if (reset)
		{
			mCookies.clear();
		}
		
		// Gather the cookie and cookie valye in Hashtable
		int i = 1;
		while(true) 
		{
			String hdrKey = urlConn.getHeaderFieldKey( i );
			if( hdrKey == null )
				break;
			if( hdrKey.equalsIgnoreCase("Set-Cookie") ) 
			{					
				String hdrString = urlConn.getHeaderField( i );
				// Each comma-separated piece keeps the text before its first ';' and splits it at
				// the first '='; "id=7; Path=/" stores id -> 7, while a piece with no ';' after
				// its name is skipped.
				StringTokenizer st = new StringTokenizer( hdrString, "," );
				while ( st.hasMoreTokens() ) 
				{
					String s = st.nextToken();
					int semiColonPos = s.indexOf(";");
					if(( s != null ) && ( semiColonPos > 0)) 
					{
						String nameValue = s.substring( 0, semiColonPos );
						int valposition = nameValue.indexOf("=");
						// An existing key is not overwritten, so with reset false the earlier
						// value wins.
						if ((valposition != -1) && (!mCookies.containsKey(nameValue.substring(0, valposition))))
						{
							mCookies.put(nameValue.substring( 0, valposition ), nameValue.substring( valposition+1 ) );
							if ( printCookies)
							{
								System.out.println( "Reading Key: " + nameValue.substring( 0, valposition ) );
								System.out.println( "        Val: " + nameValue.substring( valposition+1 ) );
							}
						}
					}
				}
			}
			i++;
		}

	}

	public void cancelDownload(){
		mCancel = true;
	}
	public int getLastHttpResponseCode(){
		return mLastHttpResponseCode;
	}
	public int getBandwidth(){
		return mBandwidth;
	}
	
	public long getExpiration() {
		return mExpiration;
	}
	
	public void setReferer(String value){
		mReferer = value;
	}
}
