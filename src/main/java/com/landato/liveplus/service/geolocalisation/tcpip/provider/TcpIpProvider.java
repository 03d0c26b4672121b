package com.landato.liveplus.service.geolocalisation.tcpip.provider;

import java.util.List;

/**
 * Defines methods for reading tcp/ip data.
 *
 */
public interface TcpIpProvider {

    /**
     * Returns the list of ip addresses currently
     * used by the machine
     */
    List<String> getProxyIpAddresses();

}
