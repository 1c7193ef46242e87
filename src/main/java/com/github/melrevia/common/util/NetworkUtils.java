package com.github.melrevia.common.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NetworkUtils {

    private static final Logger logger = LoggerFactory.getLogger(NetworkUtils.class);

    private NetworkUtils() {

    }

    /**
     * The addresses of this host on interfaces that are up and not loopback, ordered by interface
     * index. Empty when there are none or the interfaces cannot be read.
     */
    public static Set<InetAddress> getInetAddress() {
        // A LinkedHashSet keeps insertion order, so the sort by interface index carries into the
        // result, and a repeated address appears once.
        Set<InetAddress> addresses = new LinkedHashSet<>();
        try {
            // Callers always get a set, possibly empty, because reading the interfaces can throw
            // SocketException and runtime errors are caught too.
            Collections.list(NetworkInterface.getNetworkInterfaces()).stream()
                    .filter(NetworkUtils::isUpAndNotLoopback)
                    .sorted(Comparator.comparingInt(NetworkInterface::getIndex))
                    .forEach(networkInterface -> addresses.addAll(Collections.list(networkInterface.getInetAddresses())));
        } catch (SocketException | RuntimeException e) {
            // The failure is logged and swallowed; addresses added before it are still returned.
            logger.warn("Get network addresses failed", e);
        }
        return addresses;
    }

    private static boolean isUpAndNotLoopback(NetworkInterface networkInterface) {
        try {
            return networkInterface.isUp() && !networkInterface.isLoopback();
        } catch (SocketException e) {
            // An interface whose state cannot be read is treated as down and skipped.
            return false;
        }
    }
}
