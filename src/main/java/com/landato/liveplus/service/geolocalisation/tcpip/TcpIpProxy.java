/*
 * Collects the public IP addresses reported by external web services through an ordered list of
 * providers. Results are appended in provider order, and in the configured mode the loop ends at
 * the first provider that yields any address, so later providers serve only as fallbacks.
 */
package com.landato.liveplus.service.geolocalisation.tcpip;

import android.util.Log;

import com.landato.liveplus.service.geolocalisation.tcpip.provider.AkamaiIpProvider;
import com.landato.liveplus.service.geolocalisation.tcpip.provider.AppSpotIpProxyProvider;
import com.landato.liveplus.service.geolocalisation.tcpip.provider.TcpIpProvider;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides a list of ip addresses for the current location.
 * The list is parsed from various websites provider
 */
@Singleton
public class TcpIpProxy implements TcpIpProvider {

    private static final String TAG = TcpIpProxy.class.getSimpleName();
    /**
     * Insertion order in the constructor sets which provider is asked first.
     */
    private List<TcpIpProvider> detectors;
    private Mode mode;

    public TcpIpProxy() {
      detectors = new ArrayList<TcpIpProvider>();
        detectors.add(new AkamaiIpProvider());
        detectors.add(new AppSpotIpProxyProvider());
        mode = Mode.STOP_AT_FIRST_RESULT;
    }

    @Override
    public List<String> getProxyIpAddresses() {

      List<String> fullList = new ArrayList<String>();

      for (TcpIpProvider detector : detectors) {
        List<String> list = detector.getProxyIpAddresses();
        Log.d(TAG, "detector=" + detector + ", list.size=" + list.size());
        fullList.addAll(list);
        // A provider that returns an empty list does not stop the loop, and the shown providers
        // return one when the request or parsing fails.
        if (Mode.STOP_AT_FIRST_RESULT.equals(mode) && list.size() > 0) {
          Log.v(TAG, "at least one result => stopping");
          break;
        }
      }
      return fullList;
    }

    private enum Mode {
        STOP_AT_FIRST_RESULT,
        COLLECT_ALL_RESULTS
    }
}
