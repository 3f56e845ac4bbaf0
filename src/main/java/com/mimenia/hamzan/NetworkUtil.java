/*
 * Checks the device's network interfaces for one that is up and is not the loopback. This only
 * shows that an interface is active, not that any host can be reached.
 */
package com.mimenia.hamzan;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class NetworkUtil {
    private NetworkUtil() {
    }

    /**
     * True when one of the machine's network interfaces is up and is not the loopback.
     */
    public static boolean isAvailable() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isUp() && !ni.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // An error while reading interface state counts as no network.
            return false;
        }
        return false;
    }
}
