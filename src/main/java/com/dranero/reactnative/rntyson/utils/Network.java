/*
 * Reads local interface data through java.net.NetworkInterface: either the first non-loopback
 * address of the requested IP family, or a hardware address as hex. Both methods swallow every
 * exception and return an empty string when nothing matches.
 */
package com.dranero.reactnative.rntyson.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class Network {

    public static String getIPAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        // The text is uppercased, so IPv6 hex digits come out as capitals.
                        String sAddr = addr.getHostAddress().toUpperCase(Locale.ENGLISH);
                        boolean isIPv4 = addr instanceof Inet4Address;
                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            if (!isIPv4) {
                                // For fe80::1%wlan0 the uppercased text is FE80::1%WLAN0, and
                                // FE80::1 is returned.
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                return delim<0 ? sAddr : sAddr.substring(0, delim);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) { } // exceptions are ignored
        return "";
    }


    public static String getMACAddress(String interfaceName) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                // With a null name the first listed interface is used; otherwise interface names
                // are matched ignoring case.
                if (interfaceName != null) {
                    if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;
                }
                byte[] mac = intf.getHardwareAddress();
                // If the matched interface has no hardware address, the search ends with an empty
                // string instead of trying the next interface.
                if (mac==null) return "";
                StringBuilder buf = new StringBuilder();
                // Each byte becomes two lowercase hex digits with no separators: bytes 0x0A and
                // 0xFF give 0aff.
                for (byte aMac : mac) buf.append(String.format("%02x", aMac));
                return buf.toString();
            }
        } catch (Exception ex) {} // exceptions are ignored
        return "";
    }
}
