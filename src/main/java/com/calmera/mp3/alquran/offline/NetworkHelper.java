/*
 * Decides connectivity from the local interfaces alone, without sending any request. Any interface
 * that is up, not loopback and has an address counts, so a link with no internet access still
 * reports true.
 */
package com.calmera.mp3.alquran.offline;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a working network connection.
 */
public final class NetworkHelper {

    private NetworkHelper() {
    }

    /**
     * True when a network interface other than loopback is up and has an address.
     */
    public static boolean isAvailable() {
        try {
            final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when the device has no interfaces, which counts as
            // no network.
            while (interfaces != null && interfaces.hasMoreElements()) {
                final NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()
                        && networkInterface.getInetAddresses().hasMoreElements()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }
}
