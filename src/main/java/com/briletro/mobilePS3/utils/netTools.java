/*
 * Small network helpers: a regex check of a dotted IPv4 address with an optional port, and a scan
 * of the device's interfaces for its first non-loopback address of the wanted family.
 */
package com.briletro.mobilePS3.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class netTools {
    /**
     * Matches one octet from 0 to 255 with no leading zero: 250-255, 200-249, 100-199, then 0-99,
     * so 05 fails.
     */
    private static final String OCTET = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";

    // An IPv4 address, with an optional :port
    public static boolean validIP(String ip) {
        return ip != null && ip.matches("(" + OCTET + "\\.){3}" + OCTET + "(:\\d{1,5})?");
    }

    // This device's own address, or null when it has none
    public static String getIP(boolean useIPv4) {
        try {
            // Any exception, including a null interface list, lands in the catch, and the method
            // returns null.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    // With useIPv4 false, the first non-IPv4 address is taken, such as an IPv6
                    // one.
                    if (!addr.isLoopbackAddress() && (addr instanceof Inet4Address) == useIPv4)
                        return addr.getHostAddress();
                }
            }
        } catch (Exception e) {
        }
        return null;
    }
}
