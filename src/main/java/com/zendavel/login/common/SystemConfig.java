package com.zendavel.login.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zendavel.common.debug.DebugLog;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The device's network state as the login code needs it: whether there is a connection, the
 * device's own address, and whether a NAS address lies on the same LAN as the device.
 */
public class SystemConfig {
	/**
	 * getConnectiveType results: the address is on the device's LAN, on another network, or
	 * could not be judged (no device address, or not an IPv4 address).
	 */
	private static final int CONNECTIVE_SAME_LAN = 2;
	private static final int CONNECTIVE_OTHER_NETWORK = 3;
	private static final int CONNECTIVE_UNKNOWN = 4;

	public static volatile boolean CONNECTIVITY_HAS_ACTIVE_CONNECTION = false;

	/**
	 * Address lists of the NAS last logged in to, as read after login.
	 */
	public static String[] domainNames = null;

	public static void updateNetworkInfo(Context context) {
		boolean connected = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				NetworkInfo info = cm.getActiveNetworkInfo();
				connected = (info != null && info.isConnected());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		CONNECTIVITY_HAS_ACTIVE_CONNECTION = connected;
		DebugLog.log("network connected: " + connected);
	}

	/**
	 * The device's first non-loopback IPv4 (ipv4 true) or IPv6 address, "" when it has none.
	 */
	public static String getIPAddress(boolean ipv4) {
		try {
			for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
					if (addr.isLoopbackAddress()) {
						continue;
					}
					boolean isIPv4 = addr instanceof Inet4Address;
					if (ipv4 && isIPv4) {
						return addr.getHostAddress();
					}
					if (!ipv4 && !isIPv4) {
						String address = addr.getHostAddress();
						int zone = address.indexOf('%');
						return (zone < 0) ? address : address.substring(0, zone);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 2 when ip is an IPv4 address inside one of the device's own subnets (loopback included, so
	 * 127.0.0.1 counts as local), 3 when it is outside them, 4 when this cannot be told.
	 */
	public static int getConnectiveType(String ip) {
		byte[] target = parseIPv4(ip);
		if (target == null) {
			return CONNECTIVE_UNKNOWN;
		}
		boolean hasAddress = false;
		try {
			for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!intf.isUp()) {
					continue;
				}
				for (InterfaceAddress ia : intf.getInterfaceAddresses()) {
					if (!(ia.getAddress() instanceof Inet4Address)) {
						continue;
					}
					hasAddress = true;
					if (inSubnet(ia.getAddress().getAddress(), target, ia.getNetworkPrefixLength())) {
						return CONNECTIVE_SAME_LAN;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return CONNECTIVE_UNKNOWN;
		}
		return hasAddress ? CONNECTIVE_OTHER_NETWORK : CONNECTIVE_UNKNOWN;
	}

	/**
	 * True when the device is still on the network where it had the address deviceIP.
	 */
	public static boolean sameDomain(String deviceIP) {
		if (deviceIP == null || deviceIP.length() == 0) {
			return false;
		}
		return getConnectiveType(deviceIP) == CONNECTIVE_SAME_LAN;
	}

	private static boolean inSubnet(byte[] own, byte[] target, int prefixLength) {
		if (prefixLength <= 0 || prefixLength > 32) {
			prefixLength = 24;
		}
		int mask = (prefixLength == 32) ? -1 : ~(-1 >>> prefixLength);
		return (toInt(own) & mask) == (toInt(target) & mask);
	}

	private static int toInt(byte[] b) {
		return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
	}

	/**
	 * The four bytes of a dotted IPv4 address, or null when ip is not one (a host name, for
	 * instance; no name lookup is made).
	 */
	private static byte[] parseIPv4(String ip) {
		if (ip == null) {
			return null;
		}
		String[] parts = ip.trim().split("\\.");
		if (parts.length != 4) {
			return null;
		}
		byte[] result = new byte[4];
		for (int i = 0; i < 4; i++) {
			try {
				int value = Integer.parseInt(parts[i]);
				if (value < 0 || value > 255) {
					return null;
				}
				result[i] = (byte) value;
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return result;
	}
}
