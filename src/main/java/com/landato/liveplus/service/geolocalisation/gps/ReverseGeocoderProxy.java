/*
 * Reverse-geocodes a latitude and longitude by asking an ordered list of reverse-geocoding
 * providers and merging the addresses they return. The constructor fills the list with the Google
 * Maps provider and then the Yahoo Maps provider. getLocationFromPosition walks that list in order
 * and stops at the first provider that returns any address, because the mode is set to
 * STOP_AT_FIRST_RESULT. After each call, recordStat adds a success or failure to that provider's
 * history, kept in the app's private SharedPreferences, and copies its failure count into a static
 * map shared by every instance. The capability methods combine the values of all providers in the
 * same list, so the proxy can itself act as a provider.
 */
package com.landato.liveplus.service.geolocalisation.gps;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.util.Log;

import com.landato.liveplus.service.geolocalisation.gps.provider.GoogleMapsReverseGeocoderProvider;
import com.landato.liveplus.service.geolocalisation.gps.provider.ReverseGeocoderProvider;
import com.landato.liveplus.service.geolocalisation.gps.provider.YahooMapsReverseGeocoderProvider;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Singleton
public class ReverseGeocoderProxy implements ReverseGeocoderProvider {

    private static final String TAG = ReverseGeocoderProxy.class.getSimpleName();

    private Context context;

    private List<ReverseGeocoderProvider> providers;
    /**
     * Even if some providers returned their address,
     * should the remaining providers be called
     * (it applies even if one or more returned an empty address)
     */
    private Mode mode;


    @Inject
    public ReverseGeocoderProxy(Context context) {
        this.context = context;

        this.providers = new ArrayList<>();
        this.mode = Mode.STOP_AT_FIRST_RESULT;

        // List order is query order and nothing re-sorts it, so Google is always tried before
        // Yahoo.
        this.providers.add(new GoogleMapsReverseGeocoderProvider());
        this.providers.add(new YahooMapsReverseGeocoderProvider());
    }


    @Override
    public List<Address> getLocationFromPosition(Double latitude, Double longitude) {
        List<Address> fullList = new ArrayList<>();

        // An empty list is recorded as a failure and the next provider is tried, so the returned
        // list is empty only when every provider returned nothing.
        for (ReverseGeocoderProvider provider : providers) {
            List<Address> list = provider.getLocationFromPosition(latitude, longitude);
            Log.d(TAG, "provider=" + provider + ", list.size=" + list.size());
            fullList.addAll(list);
            this.recordStat(provider, list.size() > 0);
            if (Mode.STOP_AT_FIRST_RESULT.equals(mode) && list.size() > 0) {
                Log.v(TAG, "at least one result => stopping");
                break;
            }
        }
        return fullList;
    }

    /**
     * Maximum number of S/F outcomes kept in each provider's stored history.
     */
    private static int STATISTICS_HISTORY_SIZE = 10;

    private static SimpleDateFormat STATISTICS_DF = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);

    private static Map<String, Integer> failureCountByProvider = new HashMap<>();

    private static Pattern patStats = Pattern.compile("(\\d{8})(.*)");

    /**
     * Après ce délai, le compteur d'échec est effacé.
     */
    private static long CLEAR_FAILURE_COUNT_TIMEOUT = 30 * 24 * 3600 * 1000L;

    private int getFailureCount(ReverseGeocoderProvider provider) {

        String key = provider.getClass().getName();

        Integer failureCount = failureCountByProvider.get(key);
        if (null == failureCount) {
            SharedPreferences settings = context.getSharedPreferences(ReverseGeocoderProxy.class.getSimpleName(), Context.MODE_PRIVATE);
            if (null != settings) {
                String previousStats = settings.getString(key, "");

                Matcher matcher = patStats.matcher(previousStats);
                if (matcher.find()) {
                    long timestamp;
                    try {
                        Date lastestRequestDate = STATISTICS_DF.parse(matcher.group(1));
                        timestamp = lastestRequestDate.getTime();
                    } catch (ParseException e) {
                        timestamp = 0L;
                        e.printStackTrace();
                    }
                    if (timestamp < System.currentTimeMillis() - CLEAR_FAILURE_COUNT_TIMEOUT) {
                        failureCount = 0;

                        Log.v(TAG, "outdated latest query => ignoring stats");

                    } else {
                        failureCount = matcher.group(2).replaceAll("S", "").length();
                    }

                } else
                    failureCount = 0;
            } else
                failureCount = 0;
            failureCountByProvider.put(key, failureCount);
            Log.v(TAG, "failureCount=" + failureCount);
        }
        return failureCount.intValue();

    }

    /**
     * The value stored under each provider's class name is the eight yyyyMMdd digits of its latest
     * call, followed by its outcomes, newest first. Example: a history of "FSSSSSSSSS" (10 chars)
     * plus a success keeps only its first 9 chars behind a new 'S', giving "SFSSSSSSSS" and a
     * failure count of 1.
     */
    private void recordStat(ReverseGeocoderProvider provider, boolean success) {
        SharedPreferences settings = context.getSharedPreferences(ReverseGeocoderProxy.class.getSimpleName(), Context.MODE_PRIVATE);
        if (null != settings) {
            String key = provider.getClass().getName();
            String previousStats = settings.getString(key, "");

            String requestsStats = "";
            // A value of eight characters or fewer, including the empty default for a provider
            // never seen before, has no history, so the new history is just the one outcome.
            if (previousStats.length() > 8)
                requestsStats = previousStats.substring(8);
            String newRequestStats = ((success ? 'S' : 'F') + (requestsStats.length() > STATISTICS_HISTORY_SIZE - 1 ? requestsStats.substring(0, STATISTICS_HISTORY_SIZE - 1) : requestsStats));
            String newStats = STATISTICS_DF.format(new Date()) + newRequestStats;
            // Failures are counted by deleting every 'S' and measuring what is left; this count
            // replaces any value cached earlier for the same key.
            int failureCount = newRequestStats.replaceAll("S", "").length();
            failureCountByProvider.put(key, failureCount);
            Log.v(TAG, "provider=" + key + ", failureCount=" + failureCount + ", newStats=" + newStats);

            // commit() writes synchronously on the calling thread, after the in-memory count has
            // already been updated.
            settings.edit().putString(key, newStats).commit();
        }

    }


    @Override
    public int getCost() {
        // Result is the highest cost among the providers, or 0 when the list is empty or no cost
        // is above 0.
        int maxCost = 0;
        for (ReverseGeocoderProvider provider : providers) {
            int cost = provider.getCost();
            if (cost > maxCost)
                maxCost = cost;
        }
        return maxCost;
    }

    @Override
    public boolean isNetworkRequired() {
        // True as soon as any provider needs the network; false for an empty list.
        for (ReverseGeocoderProvider provider : providers) {
            if (provider.isNetworkRequired())
                return true;
        }
        return false;

    }

    @Override
    public boolean isPositionMandatory() {
        // Same any-provider rule as isNetworkRequired: true if one provider requires a position.
        for (ReverseGeocoderProvider provider : providers) {
            if (provider.isPositionMandatory())
                return true;
        }
        return false;
    }


    private enum Mode {
        // stop after the first provider returning at least one address
        STOP_AT_FIRST_RESULT,

        // query every provider and collect all addresses
        COLLECT_ALL_RESULTS
    }
}
