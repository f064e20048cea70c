package com.mellazo.anasid.afasy;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Network checks that need no Context: they look at the device's network interfaces. Mobile data
 * interfaces are told apart by their names (rmnet, ccmni, pdp).
 */
final class NetworkUtils {
    private NetworkUtils() {
    }

    /** Whether an interface other than loopback is up whose kind (mobile data or not) is the one asked for. */
    private static boolean hasInterfaceUp(final boolean cellular) {
        try {
            // Collections.list would throw on a null enumeration, hence the check before the
            // second call.
            if (NetworkInterface.getNetworkInterfaces() != null) {
                for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    final String name = ni.getName();
                    // The name prefix alone decides the kind, so any other interface that is up,
                    // such as "wlan0", "eth0" or "tun0", counts as not mobile.
                    final boolean mobile = name.startsWith("rmnet") || name.startsWith("ccmni") || name.startsWith("pdp");
                    if (ni.isUp() && !ni.isLoopback() && mobile == cellular) {
                        return true;
                    }
                }
            }
        }
        catch (SocketException e) {
            // treated as no network
        }
        return false;
    }

    /** Any network is up. */
    static boolean isAvailable() {
        // True as soon as any interface other than loopback is up, whatever its kind.
        return hasInterfaceUp(false) || hasInterfaceUp(true);
    }

    /** Mobile data is up. */
    static boolean isCellularEnabled() {
        return hasInterfaceUp(true);
    }

    /** A network other than mobile data (Wi-Fi, Ethernet) is up, so queued downloads may start on their own. */
    static boolean isAutoCacheEnabled() {
        return hasInterfaceUp(false);
    }
}
