/*
 * Scans the machine's network interfaces and answers true as soon as one is up and is not
 * loopback, otherwise false.
 */
package com.privilor.sherifmostafaquran.mustaphacherif;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class NetworkUtils {
    private NetworkUtils() {}

    /**
     * True while a network interface other than loopback is up.
     */
    static boolean isNetworkAvailable() {
        try {
            final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // The null check covers getNetworkInterfaces returning null when no interface is
            // found; that case gives false.
            while (interfaces != null && interfaces.hasMoreElements()) {
                final NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) return true;
            }
        } catch (SocketException e) {
            // A SocketException is printed and counted as no network, so callers never see it.
            e.printStackTrace();
        }
        return false;
    }
}
