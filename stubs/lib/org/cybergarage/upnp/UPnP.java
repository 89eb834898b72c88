// Stand-in for CyberLink for Java's UPnP (not served by a registry): the app only sets its address-family flag.
package org.cybergarage.upnp;

public class UPnP {

	public static final int USE_ONLY_IPV4_ADDR = 9;

	private static int enabled;

	public static void setEnable(int value) {
		enabled = value;
	}

	public static boolean isEnabled(int value) {
		return enabled == value;
	}
}
