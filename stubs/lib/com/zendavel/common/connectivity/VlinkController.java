// Stand-in for the cloud-name (relay) lookup service, which can't be had here: every lookup finds nothing,
// so login falls back to the addresses it already has.
package com.zendavel.common.connectivity;

import java.util.HashMap;

public class VlinkController {

	private String vlinkId = "";
	private String deviceId = "";
	private String wanIp = "";
	private HashMap<String, String> lanIPs = null;

	public boolean fetchVlinkInfo(String cloudHost) {
		return false;
	}

	public boolean fetchDeviceId(String cloudHost) {
		return false;
	}

	public boolean fetchServicePorts(String deviceId) {
		return false;
	}

	public String getVlinkId() {
		return vlinkId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getWanIp() {
		return wanIp;
	}

	public HashMap<String, String> getLanIPs() {
		return lanIPs;
	}

	public int getHttpInternalServicePort() {
		return 0;
	}

	public int getHttpExternalServicePort() {
		return 0;
	}

	public int getHttpsInternalServicePort() {
		return 0;
	}

	public int getHttpsExternalServicePort() {
		return 0;
	}
}
