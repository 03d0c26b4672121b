package com.landato.liveplus.service.geolocalisation;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.util.Log;

import com.landato.liveplus.service.geolocalisation.provider.GeolocationProvider;
import com.landato.liveplus.service.geolocalisation.provider.IpAddresDotComGeolocationProvider;
import com.landato.liveplus.service.geolocalisation.provider.IpAddressLocationDotOrgGeolocationProvider;
import com.landato.liveplus.service.geolocalisation.provider.MaxMindGeoIpGeolocationProvider;
import com.landato.liveplus.service.geolocalisation.provider.NeustarQuovaGeolocationProvider;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Les providers sont triés :<ul>
 * <li/>d'abord ceux ayant eu le moins d'échecs lors des derniers appels
 * <li/>puis celui qui coute le moins cher à l'appel
 * <li/>puis celui qui ne nécessite pas le réseau
 * <li/>puis celui pour lequel l'adresse IP n'est pas obligatoire</ul>
 */
@Singleton
public class DefaultGeolocationProxy implements  GeolocationProvider  {

	private static final String TAG = DefaultGeolocationProxy.class.getSimpleName();

	private Context context;

	private List<GeolocationProvider> providers;
	/**
	 * Even if some providers returned their address, 
	 * should the remaining providers be called
	 * (it applies even if one or more returned an empty address)
	 */
	private Mode mode;

	/**
	 * Null means providers keep their registration order; see register.
	 */
	private Comparator<? super GeolocationProvider> sortCriteria;

	private static int STATISTICS_HISTORY_SIZE = 10;

	private static SimpleDateFormat STATISTICS_DF = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);

	/**
	 * Static, so shared by every instance and subclass; keyed by provider class name, filled
	 * lazily by getFailureCount and updated by recordStat.
	 */
	private static Map<String, Integer> failureCountByProvider = new HashMap<String, Integer>();

	/**
	 * Stored stats are an 8-digit yyyyMMdd date of the last request followed by S/F outcomes,
	 * newest first; e.g. the date then "SFFS" gives 2 failures.
	 */
	private static Pattern patStats = Pattern.compile("(\\d{8})(.*)");

	/**
	 * Après ce délai, le compteur d'échec est effacé.
	 */
	private static long CLEAR_FAILURE_COUNT_TIMEOUT = 30 * 24 * 3600 * 1000L;

	@Inject
	public DefaultGeolocationProxy(Context ctx) {
		this(ctx, true);
	}

	public DefaultGeolocationProxy(Context ctx, boolean registerDefaultProviders) {
		this.context = ctx;

		this.providers = new ArrayList<GeolocationProvider>();
		this.mode = Mode.STOP_AT_FIRST_RESULT;

		this.sortCriteria = new Comparator<GeolocationProvider>() {

			/**
			 * <p>c est la résultante de l'historique des erreurs ou succès des derniers appels.</p>.
			 * 
			 * @param lhs
			 * @param rhs
			 * @return
			 *   a positive number if rhs is better (= plus susceptible de reussir)
			 */
			@Override
			public int compare(GeolocationProvider lhs, GeolocationProvider rhs) {
				// a positive number if rhs is better,
				// a negative number if lhs is better,
				// 0 if both are equal

				int c = getFailureCount(lhs) - getFailureCount(rhs);
				// Ties fall through to cost, then network need, then IP requirement;
				// Collections.sort places the side with the lower value first.
				if (0 == c)
					c = lhs.getCost() - rhs.getCost();
				if (0 == c) {
					c = (lhs.isNetworkRequired() ? 1 : 0) - (rhs.isNetworkRequired() ? 1 : 0);
				}
				if (0 == c) {
					// Providers that do not require the IP address come first.
					c = (lhs.isIpAddressMandatory() ? 2 : 1) - (rhs.isIpAddressMandatory() ? 2 : 1);
				}
				return c;
			}
		};

		// Subclasses pass false so they can register their own providers in their own order.
		if (!registerDefaultProviders)
			return;

		// Priorités
		this.register(new IpAddresDotComGeolocationProvider());
		this.register(new IpAddressLocationDotOrgGeolocationProvider());
		this.register(new NeustarQuovaGeolocationProvider());
		// The MaxMind constructor may throw IllegalArgumentException; the proxy then runs without
		// it.
		try {
			this.register(new MaxMindGeoIpGeolocationProvider(context));
		} catch(IllegalArgumentException e) {
			Log.e(TAG, "coudl not get the maxming provider", e);
		}
		
		Log.v(TAG, "Ordre:");
		for(GeolocationProvider p : providers)
			Log.v(TAG, "provider=" + p);
	}

	public void setSortCriteria(Comparator<? super GeolocationProvider> sortCriteria){
		this.sortCriteria = sortCriteria;
	}


	public void register(GeolocationProvider provider){
		this.providers.add(provider);

		// Sorting happens only here, so the order uses the failure counts at registration time;
		// later recordStat calls do not reorder.
		if (null != sortCriteria)
			Collections.sort(providers, sortCriteria);
	}


	@Override
	public List<Address> getLocationFromIPAddress(String ipAddress) {
		List<Address> fullList = new ArrayList<Address>();

		for(GeolocationProvider provider : providers) {
			List<Address> list = provider.getLocationFromIPAddress(ipAddress);
			Log.d(TAG, "provider=" + provider + ", list.size=" + list.size());
			fullList.addAll(list);
			// Every provider that is called gets its outcome recorded, with an empty result
			// counted as a failure.
			this.recordStat(provider, list.size() > 0);
			if (Mode.STOP_AT_FIRST_RESULT.equals(mode) && list.size() > 0) {
				Log.v(TAG, "at least one result => stopping");
				break;
			}
		}
		return fullList;
	}


	private int getFailureCount(GeolocationProvider provider) {

		String key = provider.getClass().getName();

		Integer failureCount = failureCountByProvider.get(key);
		if (null == failureCount) {
			// The prefs file is named after DefaultGeolocationProxy, not the runtime class, so
			// subclasses read and write the same stats.
			SharedPreferences settings = context.getSharedPreferences(DefaultGeolocationProxy.class.getSimpleName(), Context.MODE_PRIVATE);
			if (null != settings) {
				String previousStats = settings.getString(key, "");

				Matcher matcher = patStats.matcher(previousStats);
				if (matcher.find()) {
					long timestamp;
					try {
						Date lastestRequestDate = STATISTICS_DF.parse(matcher.group(1));
						timestamp = lastestRequestDate.getTime();
					} catch (ParseException e) {
						// An unparseable date becomes 0, which is always older than the timeout,
						// so the count resets to 0.
						timestamp = 0L;
						e.printStackTrace();
					}
					// 30 days is 2,592,000,000 ms, beyond int range, which is why 1000L keeps the
					// product long. The parsed date is midnight of that day.
					if (timestamp < System.currentTimeMillis() - CLEAR_FAILURE_COUNT_TIMEOUT) {
						failureCount = 0;

						Log.v(TAG, "outdated latest query => ignoring stats");

					}
					else{
						// Every non-S character in the kept history counts as a failure.
						failureCount = matcher.group(2).replaceAll("S", "").length();
					}

				}
				else
					failureCount = 0;
			}
			else
				failureCount = 0;
			failureCountByProvider.put(key, failureCount);
			Log.v(TAG, "failureCount=" + failureCount);
		}
		return failureCount.intValue();

	}

	private void recordStat(GeolocationProvider provider, boolean success) {
		SharedPreferences settings = context.getSharedPreferences(DefaultGeolocationProxy.class.getSimpleName(), Context.MODE_PRIVATE);
		if (null != settings) {
			String key = provider.getClass().getName();
			String previousStats = settings.getString(key, "");

			String requestsStats = "";
			// The first 8 chars are the date; a value of 8 chars or fewer is treated as no
			// history.
			if (previousStats.length() > 8)
				requestsStats = previousStats.substring(8);
			// Keep at most 9 older outcomes so that the new one caps the history at 10:
			// "SSSSSSSSFF" followed by F gives "FSSSSSSSSF".
			String newRequestStats = ((success ? 'S' :  'F') + (requestsStats.length() > STATISTICS_HISTORY_SIZE - 1 ? requestsStats.substring(0, STATISTICS_HISTORY_SIZE - 1) : requestsStats));
			String newStats = STATISTICS_DF.format(new Date()) + newRequestStats;
			int failureCount = newRequestStats.replaceAll("S", "").length();
			failureCountByProvider.put(key, failureCount);
			Log.v(TAG, "provider=" + key + ", failureCount=" + failureCount + ", newStats=" + newStats);

			// commit writes synchronously on the calling thread.
			settings.edit().putString(key, newStats).commit();
		}

	}

	@Override
	public int getCost() {
		// Reports the most expensive provider's cost; 0 when none are registered.
		int maxCost = 0;
		for(GeolocationProvider provider : providers) {
			int cost = provider.getCost();
			if (cost > maxCost)
				maxCost = cost;
		}
		return maxCost;
	}

	@Override
	public boolean isNetworkRequired() {
		// True if any single provider needs the network.
		for(GeolocationProvider provider : providers) {
			if (provider.isNetworkRequired())
				return true;
		}
		return false;

	}

	@Override
	public boolean isIpAddressMandatory() {
		for(GeolocationProvider provider : providers) {
			if (provider.isIpAddressMandatory())
				return true;
		}
		return false;
	}	

	/**
	 * @return the providers
	 */
	public List<GeolocationProvider> getProviders() {
		return providers;
	}

	/**
	 * @return the context
	 */
	public Context getContext() {
		return context;
	}	
	

	private enum Mode {
		// stop after the first provider returning at least one address
		STOP_AT_FIRST_RESULT,

		// query every provider and collect all addresses
		COLLECT_ALL_RESULTS
	}
}
