package com.dorlador;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class NetworkUtils
{
    private NetworkUtils()
    {
    }

    /**
     * Tells whether a network interface other than loopback is up.
     */
    public static boolean isAvailable()
    {
        try {
            for (NetworkInterface networkInterface :
                Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && ! networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // No interfaces can be listed: no network.
        }
        return false;
    }
}
