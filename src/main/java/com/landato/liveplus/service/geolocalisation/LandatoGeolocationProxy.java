package com.landato.liveplus.service.geolocalisation;

import android.content.Context;
import android.util.Log;

import com.landato.liveplus.service.geolocalisation.provider.GeolocationProvider;
import com.landato.liveplus.service.geolocalisation.provider.MaxMindGeoIpGeolocationProvider;
import com.landato.liveplus.service.geolocalisation.provider.NeustarQuovaGeolocationProvider;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * maxmind sera toujours le 1er appelé, puis Neustar Quova.
 */
@Singleton
public class LandatoGeolocationProxy extends DefaultGeolocationProxy {
	
	private static final String TAG = LandatoGeolocationProxy.class.getSimpleName();

	@Inject
	public LandatoGeolocationProxy(Context ctx) {
		// false skips the default provider set. With sorting disabled, register keeps call order,
		// so MaxMind, when its constructor succeeds, is always queried before Neustar Quova.
		super(ctx, false);

		// Pas de trie (on veut que maxmind soit TOUJOURS appellé en 1er lieu.
		this.setSortCriteria(null);

		// Priorités
		try {
			// If this throws, only Neustar Quova is registered.
			this.register(new MaxMindGeoIpGeolocationProvider(ctx));
		} catch(IllegalArgumentException e) {
			Log.e(TAG, "coudl not get the maxming provider", e);
		}
		this.register(new NeustarQuovaGeolocationProvider());
		
		Log.v(TAG, "Ordre:");
		for(GeolocationProvider p : getProviders())
			Log.v(TAG, "provider=" + p);
	}
}
