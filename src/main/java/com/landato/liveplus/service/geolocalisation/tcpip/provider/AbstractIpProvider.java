/*
 * Fetches a web page body with an HTTP GET on a separate thread, waits for it, and hands the text
 * to a subclass parser that turns it into IP addresses. An IOException, a missing response entity
 * or an exception from the waiting call all end with parse receiving null, so each subclass must
 * accept null content.
 */
package com.landato.liveplus.service.geolocalisation.tcpip.provider;

import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import com.landato.liveplus.service.geolocalisation.provider.AbstractHttpGeolocationProvider;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Detects address by requesting an external web page
 */
public abstract class AbstractIpProvider implements TcpIpProvider {

    private static String TAG = AbstractIpProvider.class.getSimpleName();

    /**
     * Set once by the subclass constructor, and the same URL is requested on every call.
     */
    private String serviceUrl;

    public AbstractIpProvider(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    /**
     * Returns the ip addresses of the proxies currently used by the terminal
     */
    @Override
    public List<String> getProxyIpAddresses() {

        FutureTask<String> ft = new FutureTask<String>(new Callable<String>() {
            public String call() throws Exception {
                Log.d(TAG, "getting URL " + serviceUrl);
                HttpGet get = new HttpGet(serviceUrl);
                try {
                    DefaultHttpClient client = AbstractHttpGeolocationProvider.newClient();
                    HttpResponse getResponse = client.execute(get);
                    HttpEntity getResponseEntity = getResponse.getEntity();
                    // A response without a body yields null rather than an empty string.
                    if (getResponseEntity != null) {
                        return EntityUtils.toString(getResponseEntity);
                    }
                } catch (IOException e) {
                    Log.e("AbstractHttpGeolocationProvider", "could not get URL content (" + serviceUrl + ") : " + e.toString());
                }
                return null;
            }

        });
        // The request runs on its own thread, and ft.get() below blocks the caller until the HTTP
        // call ends or times out.
        new Thread(ft).start();

        String content = null;
        try {
            Log.d(TAG, "waiting for content...");
            // An exception thrown inside call reaches this point wrapped by the FutureTask and is
            // logged, which leaves content null.
            content = ft.get();
            Log.v(TAG, "content=" + content);
        } catch (Throwable e) {
            Log.e(TAG, "could not get the content", e);
        }
      List<String> ips = parse(content);
        return ips;
    }

    /**
     * Implementations must return a non-null list, possibly empty, because TcpIpProxy calls size()
     * on the result.
     */
    public abstract List<String> parse(String content);
}
